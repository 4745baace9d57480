// Plain stand-in of the host platform's reference data provider: fills the references of loaded bills.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType);
}
