/*
 * Builds an ACL change on a path, optionally version-checked, yielding Stat.
 */
package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.data.Stat;

public interface SetACLBuilder extends ACLable<BackgroundPathable<Stat>>, Versionable<ACLable<BackgroundPathable<Stat>>>
{
}
