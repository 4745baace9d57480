// Replacement of the master-data app's AcctOrgCloseDateUtil: bos_org closedate and name of the org's accounting org.
package kd.bd.mpdm.common.utils;

import java.util.Collections;
import java.util.Date;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcctOrgCloseDateUtil {
    public static Date getAcctOrgCloseDate(long orgId) {
        DynamicObject acct = acctOrg(orgId);
        return acct == null ? null : acct.getDate("closedate");
    }

    public static String getAcctOrgName(long orgId) {
        DynamicObject acct = acctOrg(orgId);
        return acct == null ? null : acct.getString("name");
    }

    /** The accounting org of the org, by the rule of ManuftechUtil. */
    private static DynamicObject acctOrg(long orgId) {
        Object acctId = ManuftechUtil.getAccountingOrgIdByMftOrgId(Collections.singleton(orgId)).get(orgId);
        return acctId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(acctId, "bos_org");
    }
}
