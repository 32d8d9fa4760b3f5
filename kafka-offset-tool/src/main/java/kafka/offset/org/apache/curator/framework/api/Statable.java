package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.data.Stat;

/**
 * Callers should call {@link #storingStatIn(Stat)} and pass in a Stat object to be filled in. Then
 * call the other methods of the builder to complete the operation
 */
public interface Statable<T>
{
    /**
     * Specify that the given {@link org.apache.zookeeper.data.Stat} object should be filled in
     * for this operation.
     *
     * @param stat The stat to fill in.
     * @return this
     */
    T storingStatIn(Stat stat);
}
