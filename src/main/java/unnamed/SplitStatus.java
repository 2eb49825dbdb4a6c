/*
 * Holds one SplitOutcome, fixed at construction; getOutcome returns it unchanged.
 */
package unnamed;

public class SplitStatus {

    private final SplitOutcome outcome;

    public SplitStatus(SplitOutcome outcome) {
        this.outcome = outcome;
    }

    public SplitOutcome getOutcome() {
        return outcome;
    }
}
