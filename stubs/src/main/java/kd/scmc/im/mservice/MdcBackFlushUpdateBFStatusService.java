// Plain stand-in of the inventory app's back-flush status service: logs each call and records it for the tests to read.
package kd.scmc.im.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MdcBackFlushUpdateBFStatusService {
    private static final Log LOG = LogFactory.getLog(MdcBackFlushUpdateBFStatusService.class);
    /** One entry per call: the entry ids and the bill type. */
    public static final List<Object[]> CALLS = new ArrayList<>();

    public void updateBFStatusByEntryId(List<Object> entryIds, String billType) {
        LOG.info("back-flush status update of " + billType + " entries " + entryIds);
        CALLS.add(new Object[]{new ArrayList<>(entryIds), billType});
    }
}
