/*
 * Builds a set-data call: optional compression or version, then path and bytes, yielding Stat.
 */
package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.data.Stat;

public interface SetDataBuilder extends BackgroundPathAndBytesable<Stat>, Versionable<BackgroundPathAndBytesable<Stat>>, Compressible<SetDataBackgroundVersionable>
{
}
