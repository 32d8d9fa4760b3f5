package kafka.offset.org.apache.curator.framework.schema;

import java.util.List;

import org.apache.zookeeper.data.ACL;

/**
 * Validator for node data/path/ACL
 */
public interface SchemaValidator
{
    /**
     * <p>
     * Return true or false as to whether the given path/metadata pass the schema.
     * </p>
     *
     * @param schema schema in effect
     * @param path the path of the node
     * @param data the data for the node
     * @param acl the ACL for the node
     * @return true/false
     */
    public boolean isValid(Schema schema, String path, byte[] data, List<ACL> acl);
}
