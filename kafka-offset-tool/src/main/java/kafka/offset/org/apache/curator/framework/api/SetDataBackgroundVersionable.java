/*
 * Set-data step after compression: optional version, then path and bytes.
 */
package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.data.Stat;

public interface SetDataBackgroundVersionable extends BackgroundPathAndBytesable<Stat>, Versionable<BackgroundPathAndBytesable<Stat>>
{
}
