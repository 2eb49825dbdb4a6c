/*
 * An immutable holder of the values a date-range filter is built from. Which of from, to and days
 * apply depends on type, and nothing in this class checks them against each other or against
 * openEnded.
 */
package unnamed;

import pl.com.galnolix.pos72db.DateRangeMode;

/**
 * A creation date range of a document list filter: today, between two dates, the last days or
 * from a date; open-ended ranges have no end bound.
 */
public class DateRange {

    private final DateRangeMode type;
    private final DatePeriod from;
    private final DatePeriod to;
    private final int days;
    private final boolean openEnded;

    public DateRange(DateRangeMode type, DatePeriod from, DatePeriod to, int days, boolean openEnded) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.days = days;
        this.openEnded = openEnded;
    }

    public DateRangeMode getType() {
        return type;
    }

    public DatePeriod getFrom() {
        return from;
    }

    public DatePeriod getTo() {
        return to;
    }

    /** The number of days back of a LastDay range. */
    public int getDays() {
        return days;
    }

    public boolean isOpenEnded() {
        return openEnded;
    }
}
