// Replacement of the master-data app's DateChangeProHelper: the book date of a report date for an org.
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.DateUtils;

public class DateChangeProHelper {
    /** The day itself, or the day after the accounting org's close date when the day is in a closed period. */
    public static Date getBookDate(Date date, Long orgId) {
        Date day = DateUtils.getShortDate(date);
        Date close = orgId == null ? null : DateUtils.getShortDate(AcctOrgCloseDateUtil.getAcctOrgCloseDate(orgId));
        if (day != null && close != null && !day.after(close)) {
            Calendar c = Calendar.getInstance();
            c.setTime(close);
            c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTime();
        }
        return day;
    }
}
