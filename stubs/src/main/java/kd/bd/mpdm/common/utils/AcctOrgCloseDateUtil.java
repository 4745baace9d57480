// Replacement of the master-data app's AcctOrgCloseDateUtil: bos_org closedate and name of the org's accounting org.
package kd.bd.mpdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AcctOrgCloseDateUtil {
    public static Date getAcctOrgCloseDate(long orgId) {
        DynamicObject acct = acctOrg(orgId);
        return acct == null ? null : acct.getDate("closedate");
    }

    public static String getAcctOrgName(long orgId) {
        DynamicObject acct = acctOrg(orgId);
        return acct == null ? null : acct.getString("name");
    }

    /** The org itself when fisaccounting, else its company. */
    private static DynamicObject acctOrg(long orgId) {
        DynamicObject org = Store.loadById("bos_org", orgId);
        if (org == null || org.getBoolean("fisaccounting") || org.getDynamicObject("company") == null) {
            return org;
        }
        return Store.loadById("bos_org", org.getDynamicObject("company").getPkValue());
    }
}
