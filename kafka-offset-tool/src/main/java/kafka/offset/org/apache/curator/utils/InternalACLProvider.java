package kafka.offset.org.apache.curator.utils;

import java.util.List;

import org.apache.zookeeper.data.ACL;

/**
 * Provides the ACL lists to use for znodes.
 */
public interface InternalACLProvider
{
     /**
      * Two lookups: a default list and one chosen for a given znode path.
      */
     List<ACL>    getDefaultAcl();
     List<ACL>    getAclForPath(String path);
}
