// Replacement of the master-data app's ManuftechUtil: the accounting org of production orgs, from the org data
// (bos_org: an org with `fisaccounting` is its own accounting org, another one has its `company`).
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PomDyObjUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechUtil {

    /** 生产组织id → 核算组织id；无核算组织的组织不在结果中 */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "fisaccounting,company",
                new QFilter("id", "in", orgIds).toArray())) {
            Object acct = org.getBoolean("fisaccounting") ? org.getPkValue() : org.get("company");
            if (acct != null) {
                result.put(org.getLong("id"), PomDyObjUtil.getDyObjId(acct));
            }
        }
        return result;
    }
}
