/*
 * Four int counters, each starting at zero and package-visible for direct update, rendered by
 * toString as one labelled line.
 */
package unnamed;

public class ClearingCounters {
	int receiptCount = 0;
	int shiftCount = 0;
	int sessionCount = 0;
	int clearingCount = 0;

	@Override
	public String toString() {
		return "" + "Receipt: " + Integer.toString(this.receiptCount) + " Shift: "
				+ Integer.toString(this.shiftCount) + " Session: " + Integer.toString(this.sessionCount)
				+ " Clearing: " + Integer.toString(this.clearingCount);
	}
}
