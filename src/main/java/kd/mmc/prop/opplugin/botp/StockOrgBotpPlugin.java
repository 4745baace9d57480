/*
 * Sets each target bill's settlement organization from the company of its business organization
 * after BOTP field mapping. afterFieldMapping walks every non-null bill of the target main entity
 * and passes it to setOrg. setOrg asks OrgUnitServiceHelper for the company of bizorg and, when an
 * id comes back, loads that organization from bos_org and writes it to settleorg.
 */
package kd.mmc.prop.opplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 根据业务组织所属公司带出结算组织
 */

public class StockOrgBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; ++i) {
            ExtendedDataEntity entity = entitys[i];
            if (entity != null) {
                this.setOrg(entity);
            }
        }
    }
    private void setOrg(ExtendedDataEntity entity) {
        DynamicObject obj = entity.getDataEntity();
        DynamicObject bizOrg = obj.getDynamicObject("bizorg");
        // A bill without bizorg keeps whatever settleorg the mapping gave it.
        if (bizOrg != null) {
            Long bizOrgId = (Long) bizOrg.getPkValue();
            // If no company is found, settleorg keeps what the field mapping gave it.
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (map != null) {
                settleOrgId = map.get("id");
            }
            if (settleOrgId != null) {
                // Only the id property is loaded for the bos_org reference written to settleorg.
                obj.set("settleorg", BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org", "id"));
            }
        }
    }
}
