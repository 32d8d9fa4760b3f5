package kafka.offset.org.apache.curator.utils;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Controls how the ZooKeeper instance is created.
 */
public interface ZookeeperFactory
{
    /**
     * Return a new, usable ZooKeeper instance
     *
     * @param connectString connection string
     * @param sessionTimeout session timeout in milliseconds
     * @param watcher a watcher to be registered for events
     * @param canBeReadOnly If true, allows ZooKeeper client to enter
     *               read-only mode in case of a network partition. See
     *               {@link ZooKeeper#ZooKeeper(String, int, Watcher, long, byte[], boolean)}
     *               for details
     * @return new ZooKeeper instance
     * @throws Exception errors
     */
    public ZooKeeper     newZooKeeper(String connectString, int sessionTimeout, Watcher watcher, boolean canBeReadOnly) throws Exception;
}
