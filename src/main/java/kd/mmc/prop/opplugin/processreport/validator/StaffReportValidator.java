/*
 * Rejects save or submit when a report's staff reporting is set to "hours" and its transaction
 * type's business type has a domain other than "7". validate collects business type ids from all
 * documents and loads their "domain" field in one cached query. It then checks each document
 * against the loaded rows. Documents without a transaction type or business type are not checked.
 */
package kd.mmc.prop.opplugin.processreport.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流转人员汇报校验器
 */
public class StaffReportValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The operation key comes from the validator itself, and only "save" and "submit" run the
        // check.
        String operate = getOperateKey();
        //所有事务类型业务类型主键
        Set<Long> bizTypeIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; ++i) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
            if (transactionType != null) {
                //事务类型>业务类型
                DynamicObject bizType = transactionType.getDynamicObject("transactiontype");
                if (bizType != null) {
                    bizTypeIds.add(bizType.getLong("id"));
                }
            }
        }
        // A single cached load covers the whole batch, and its result is keyed by primary key
        // value.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_biztype","id,domain",
                new QFilter[] { new QFilter("id", "in", bizTypeIds) } );
        switch (operate) {
            case "save" :
            case "submit" :
                for (int i = 0; i < this.dataEntities.length; ++i) {
                    DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                    DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
                    if (transactionType != null) {
                        //事务类型>业务类型
                        DynamicObject bizType = transactionType.getDynamicObject("transactiontype");
                        if (bizType != null) {
                            // The business type's primary key value picks out the loaded row that
                            // holds its domain.
                            DynamicObject dynamicObject = map.get(bizType.getPkValue());
                            //业务类型的所属域非检修，人员汇报不能按工时
                            if (!"7".equals(dynamicObject.getString("domain"))
                                    && "hours".equals(dataEntity.getString("staffreport"))) {
                                this.addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString("事务类型的业务类型不为检修，人员汇报不能按工时。",
                                        "StaffReportValidator_0", "mmc-prop-opplugin", new Object[0])));
                            }
                        }
                    }
                }
                break;
            default :
                break;
        }
    }
}
