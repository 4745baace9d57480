// Plain stand-in of the host platform's org service, read from store entities:
//   bos_org          {id, company (reference to the org's company, a bos_org)}
//   bos_org_relation {viewtype, fromorg, toorg, toviewtype}: fromorg (of view viewtype) serves toorg (of view toviewtype)
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class OrgUnitServiceHelper {
    /** {"id": company id} from the bos_org row's `company`; null when the org or its company is missing. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkCompany) {
        DynamicObject org = orgId == null ? null : Store.loadById("bos_org", orgId);
        Object company = org == null ? null : Values.plain(org.get("company"));
        return company == null ? null : Collections.singletonMap("id", (Object) Values.toLong(company));
    }

    /** The fromorg ids of the bos_org_relation rows with this viewtype, toorg = orgId and this toviewtype. */
    public static List<Long> getFromOrgs(String viewType, Long orgId, String toViewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows("bos_org_relation")) {
            if (orgId != null && Values.toLong(row.get("toorg")) == orgId
                    && viewType.equals(row.getString("viewtype")) && toViewType.equals(row.getString("toviewtype"))) {
                ids.add(Values.toLong(row.get("fromorg")));
            }
        }
        return ids;
    }
}
