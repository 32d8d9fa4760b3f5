package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.Watcher;

/**
 * Three ways to request a watch: the default watcher, a plain ZooKeeper Watcher, or a
 * CuratorWatcher. Each returns the next builder stage.
 */
public interface Watchable<T>
{
    /**
     * Cause watches to be set on this operation
     *
     * @return operation type to continue
     */
    T watched();

    /**
     * Cause the given watcher to be set for this operation
     * @param watcher watcher to set
     *
     * @return operation type to continue
     */
    T usingWatcher(Watcher watcher);

    /**
     * Cause the given watcher to be set for this operation
     * @param watcher watcher to set
     *
     * @return operation type to continue
     */
    T usingWatcher(CuratorWatcher watcher);
}
