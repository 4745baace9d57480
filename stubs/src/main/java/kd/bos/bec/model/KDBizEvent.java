// Plain stand-in of the host platform's business event: carries an event id.
package kd.bos.bec.model;

import java.util.concurrent.atomic.AtomicLong;

public class KDBizEvent {
    private static final AtomicLong IDS = new AtomicLong();
    private final Long eventId = IDS.incrementAndGet();

    public Long getEventId() {
        return eventId;
    }
}
