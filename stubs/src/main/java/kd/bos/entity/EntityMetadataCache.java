// Plain stand-in of the host platform's metadata cache: entity types by name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
