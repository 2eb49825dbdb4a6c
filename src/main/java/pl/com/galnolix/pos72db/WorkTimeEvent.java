/*
 * Immutable pair of an event code and its time, both set once in the constructor and only read
 * afterwards.
 */
package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;

/**
 * A logged start or end of an operator's work: its event code and time.
 */
public class WorkTimeEvent {

    private final int code;
    private final DatePeriod time;

    public WorkTimeEvent(int code, DatePeriod time) {
        this.code = code;
        this.time = time;
    }

    public int code() {
        return code;
    }

    public DatePeriod time() {
        return time;
    }
}
