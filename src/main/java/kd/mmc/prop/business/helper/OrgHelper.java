/*
 * Returns the first organization that the org service relates to the given organization's id
 * between the qc and produce views, loaded from cache as bos_org, or null when there is none.
 */
package kd.mmc.prop.business.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织关系
 */
public class OrgHelper {
    /** 组织职能视图：质检、生产 */
    private static final String QC_VIEW = "qc";
    private static final String PRODUCE_VIEW = "produce";

    /**
     * 生产组织的质检组织：质检视图中服务该生产组织的第一个组织，没有时为null
     */
    public static DynamicObject getQcOrgByProduceOrg(Set<Long> orgIds, DynamicObject org) {
        // A null organization returns null without calling the org service.
        if (org == null) {
            return null;
        }
        List<Long> qcOrgIds = OrgUnitServiceHelper.getFromOrgs(QC_VIEW, org.getLong("id"), PRODUCE_VIEW);
        // When several organizations are returned, only the first is used.
        return qcOrgIds.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(qcOrgIds.get(0), "bos_org");
    }
}
