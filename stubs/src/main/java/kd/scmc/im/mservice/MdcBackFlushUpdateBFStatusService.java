// Plain stand-in of the inventory app's back-flush status service: records each call for the tests to read.
package kd.scmc.im.mservice;

import java.util.ArrayList;
import java.util.List;

public class MdcBackFlushUpdateBFStatusService {
    /** One entry per call: the entry ids and the bill type. */
    public static final List<Object[]> CALLS = new ArrayList<>();

    public void updateBFStatusByEntryId(List<Object> entryIds, String billType) {
        CALLS.add(new Object[]{new ArrayList<>(entryIds), billType});
    }
}
