// Plain stand-in of the host platform's entity type: only its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
