// Plain stand-in of the host platform's extended data entity set: bills and rows by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String key, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return byKey.getOrDefault(key, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
