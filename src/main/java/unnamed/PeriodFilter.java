/*
 * Pairs a fixed list id with its current period choice.
 */
package unnamed;

/**
 * The period filter of one list, named by its id.
 */
public class PeriodFilter {

    private final String id;
    /**
     * The only mutable state; setCurrentPeriod replaces the choice while the id stays fixed.
     */
    private PeriodParam currentPeriod;

    public PeriodFilter(String id, PeriodParam currentPeriod) {
        this.id = id;
        this.currentPeriod = currentPeriod;
    }

    public String getId() {
        return id;
    }

    public PeriodParam getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(PeriodParam currentPeriod) {
        this.currentPeriod = currentPeriod;
    }
}
