/*
 * Exercises DiscountSplitter from end to end. findSplit builds a SplitPlan from priced portions,
 * and applySplit turns that plan into extra rule lines. countRepeated and groupByPromo then read
 * the split back from those lines. The plan from the first findSplit call is reused by applySplit,
 * so the calls must run in this order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

// The price split: a line divided so that the per-piece rounding gives the promotion price, then applied and regrouped.
class DiscountSplitterTest {

    /**
     * Builds a one-group portion in group "P1" with alt price 4, whose value is unit price times
     * quantity, so ("3", "3.333") carries 9.999 before any rounding.
     */
    private static PricedPortion portion(String qty, String unit) {
        Amount q = AmountFactory.parse(qty);
        Amount u = AmountFactory.parse(unit);
        return new PricedPortion(q, u, u.multiply(q), u, AmountFactory.of(4), 0, "P1");
    }

    @Test
    void findsAppliesAndGroupsASplit() {
        // 3 x 3.333 is 10.00 whole, 3.33 + 6.67 split 1+2, and 9.99 only split 1+1+1.
        ArrayList<PricedPortion> lines = new ArrayList<PricedPortion>(Arrays.asList(portion("3", "3.333")));
        // With a zero fourth argument the whole line is open to splitting, and the plan leaves 1
        // unit as remaining quantity beside its two split steps.
        SplitPlan plan = DiscountSplitter.findSplit(lines, AmountFactory.parse("9.99"), AmountFactory.ZERO, false, false);
        assertEquals(0, plan.remainingQty.compareTo(AmountFactory.ONE));
        assertEquals(2, plan.splitSteps.size());
        // No division of the three pieces rounds to 5.00, so findSplit answers null rather than an
        // empty plan.
        assertNull(DiscountSplitter.findSplit(lines, AmountFactory.parse("5.00"), AmountFactory.ZERO, false, false));

        // One line asked to give up 2 of its 5 units: priced 2 x 2.00 with 3 left as the remainder step.
        ArrayList<PricedPortion> five = new ArrayList<PricedPortion>(Arrays.asList(portion("5", "2.00")));
        // The fourth argument of 2 limits how much of the line is taken, so 2 units stay as
        // remaining quantity.
        SplitPlan part = DiscountSplitter.findSplit(five, AmountFactory.of(4), AmountFactory.of(2), false, false);
        assertEquals(0, part.remainingQty.compareTo(AmountFactory.of(2)));
        // The first step is flagged as the remainder and carries the 3 units that were not taken.
        assertTrue(part.splitSteps.get(0).isRemainder());
        assertEquals(0, part.splitSteps.get(0).quantity.compareTo(AmountFactory.of(3)));

        // The rule line mirrors the portion's group key, quantity and prices, so the plan found
        // above matches it.
        RuleLine line = new RuleLine();
        line.groupKey = "P1";
        line.quantity = AmountFactory.of(3);
        line.basePrice = AmountFactory.parse("3.333");
        line.altPrice = AmountFactory.of(4);
        ArrayList<RuleLine> ruleLines = new ArrayList<RuleLine>(Arrays.asList(line));
        // applySplit edits the live list while the LineSet works on a copy; the expected outcome
        // asks for another calculation pass.
        SplitStatus status = DiscountSplitter.applySplit(ruleLines, new LineSet(new ArrayList<RuleLine>(ruleLines)), plan);
        assertEquals(SplitOutcome.PRZELICZ_JESZCZE_RAZ, status.getOutcome());
        // The one line has become three, with the new ones indexed in order and the second valued
        // at 3.33.
        assertEquals(3, ruleLines.size());
        assertEquals(2, ruleLines.get(2).index);
        assertEquals(0, ruleLines.get(1).baseValue.compareTo(AmountFactory.parse("3.33")));
        assertEquals(2, DiscountSplitter.countRepeated(ruleLines));

        // Regrouping by group key rebuilds a plan for P1 with the same two steps that were
        // applied.
        HashMap<String, SplitPlan> byPromo = DiscountSplitter.groupByPromo(ruleLines);
        assertEquals(2, byPromo.get("P1").splitSteps.size());
    }
}
