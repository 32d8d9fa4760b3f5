/*
 * Callback receiving a create result code, path, context, full physical path and the node's Stat.
 */
package kafka.offset.org.apache.curator.framework.imps;

import org.apache.zookeeper.data.Stat;

interface CompatibleCreateCallback
{
    public void processResult(
            int rc,
            String path,
            Object ctx,
            String fullyQualifiedPhysicalPath,
            Stat stat);
}
