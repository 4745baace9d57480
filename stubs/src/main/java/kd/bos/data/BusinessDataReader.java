// Plain stand-in of the host platform's data reader: references are already whole in memory.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    /**
     * Does nothing in this stub, unlike the platform, which reads the referenced data into the
     * given objects.
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
