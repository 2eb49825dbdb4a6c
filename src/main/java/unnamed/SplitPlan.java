/*
 * Holds a plan in public fields: three step lists, the split portion, its remaining quantity and a
 * flag, all read and changed directly by callers.
 */
package unnamed;

import java.util.ArrayList;

// How to split basket lines so that a promotion's price comes out right (DiscountSplitter).
public class SplitPlan {

    public ArrayList<SplitStep> changedSteps = new ArrayList<SplitStep>();
    public ArrayList<SplitStep> zeroedSteps = new ArrayList<SplitStep>();
    public ArrayList<SplitStep> splitSteps = new ArrayList<SplitStep>();
    public PricedPortion portion;
    public Amount remainingQty;
    public boolean popularProduct;

    /**
     * Leaves portion and remainingQty null, popularProduct false and all three lists empty.
     */
    public SplitPlan() {
    }

    // The portion split, the quantity left on it and the new-line steps that split it.
    public SplitPlan(PricedPortion portion, Amount remainingQty, ArrayList<SplitStep> steps, boolean popularProduct) {
        this.portion = portion;
        this.remainingQty = remainingQty;
        // addAll copies the given steps, so later changes to the caller's list do not reach the
        // plan.
        this.splitSteps.addAll(steps);
        this.popularProduct = popularProduct;
    }
}
