package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Totals of one cashier shift (or the sum of several): named values and counts, plus the summary
 * count and amount.
 */
public class ShiftData {

    /** The shift the totals belong to. */
    public static class Shift {
        private final ProductRef2 shiftId;
        private final ProductRef2 operatorId;

        public Shift(ProductRef2 shiftId, ProductRef2 operatorId) {
            this.shiftId = shiftId;
            this.operatorId = operatorId;
        }

        public ProductRef2 getShiftId() {
            return shiftId;
        }

        public ProductRef2 getOperatorId() {
            return operatorId;
        }
    }

    private final Shift shift;
    private final Map<String, Amount> values = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private int count;
    private Amount amount = AmountFactory.ZERO;

    public ShiftData(Shift shift) {
        this.shift = shift;
    }

    // null for totals summed over several shifts.
    public Shift getShift() {
        return shift;
    }

    public Amount getValue(String name) {
        Amount v = values.get(name);
        return v == null ? AmountFactory.ZERO : v;
    }

    public void setValue(String name, Amount value) {
        values.put(name, value);
    }

    public int getCount(String name) {
        Integer c = counts.get(name);
        return c == null ? 0 : c.intValue();
    }

    public void setCount(String name, int value) {
        counts.put(name, value);
    }

    public int getCount() {
        return count;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setSummary(int count, Amount amount) {
        this.count = count;
        this.amount = amount;
    }

    public ShiftData copy() {
        return merge(new ShiftData(shift), true);
    }

    // A new ShiftData with every value, count and summary of both added; keepShift keeps this shift.
    public ShiftData merge(ShiftData other, boolean keepShift) {
        ShiftData sum = new ShiftData(keepShift ? shift : null);
        for (ShiftData part : new ShiftData[] { this, other }) {
            for (Map.Entry<String, Amount> e : part.values.entrySet()) {
                sum.values.put(e.getKey(), sum.getValue(e.getKey()).add(e.getValue()));
            }
            for (Map.Entry<String, Integer> e : part.counts.entrySet()) {
                sum.counts.put(e.getKey(), sum.getCount(e.getKey()) + e.getValue());
            }
            sum.count += part.count;
            sum.amount = sum.amount.add(part.amount);
        }
        return sum;
    }
}
