// Replacement of the master-data app's DateUtils: the day part of a date.
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** The date at 00:00:00; null gives null. */
    public static Date getShortDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
