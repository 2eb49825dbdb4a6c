/*
 * An immutable value holding the period kind with both a day count and two dates; which of them
 * matter depends on the kind.
 */
package unnamed;

/**
 * One period choice of a filter: its kind and the days or dates it uses.
 */
public class PeriodParam {

    private final PeriodKind kind;
    /**
     * A plain int count of days; it is stored even for kinds that use dates instead.
     */
    private final int days;
    private final DatePeriod beginDate;
    private final DatePeriod endDate;

    public PeriodParam(PeriodKind kind, int days, DatePeriod beginDate, DatePeriod endDate) {
        this.kind = kind;
        this.days = days;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public PeriodKind getKind() {
        return kind;
    }

    public int getDays() {
        return days;
    }

    public DatePeriod getBeginDate() {
        return beginDate;
    }

    public DatePeriod getEndDate() {
        return endDate;
    }
}
