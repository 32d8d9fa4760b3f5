package kafka.offset.org.apache.curator.framework.schema;

import java.util.List;

import org.apache.zookeeper.data.ACL;

/**
 * Default schema validator - every node is valid
 */
public class DefaultSchemaValidator implements SchemaValidator
{
    @Override
    public boolean isValid(Schema schema, String path, byte[] data, List<ACL> acl)
    {
        // Accepts every path, data and ACL without inspecting any of them.
        return true;
    }
}
