package kafka.offset.org.apache.curator.framework.api.transaction;

import org.apache.zookeeper.Op;

/**
 * An abstraction for an atomic ZooKeeper operation
 */
public interface CuratorOp
{
    /**
     * Return the ZooKeeper Op instance
     *
     * @return op
     */
    public Op get();

    /**
     * If this is an op related to a specific type and path, return non-null with the type/path
     *
     * @return type/path
     */
    public TypeAndPath getTypeAndPath();
}
