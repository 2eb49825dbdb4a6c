/*
 * Parses one promotion definition record into immutable fields at construction. It then answers
 * whether a product belongs to the rule and computes per-line figures for the cross-selling,
 * almost-free and threshold-split cases. Only state changes after construction, starting at NONE.
 * The compute methods never read kind, so the caller picks the one that fits the rule. A malformed
 * definition fails in the constructor, so a built rule always has every field set, with the
 * product, level and threshold arrays possibly empty.
 */
package unnamed;

/**
 * A promotion rule of the loyalty server, from its definition record: Id, Kind (a PromotionType
 * name), ValueKind (a RuleKind name, RATE by default), Priority, Optional, RateApplicable (default
 * true), TriggerProducts / TargetProducts / Products (lists of product ids), Levels (Threshold,
 * Value rows, ascending), Thresholds, RateValue, Quantity (Prawie_gratis: every Quantity-th item,
 * default 2) and StartTime / EndTime ("HH:mm").
 */
public class LoyaltyRule {

    private final long id;
    private final PromotionType kind;
    private final RuleKind valueKind;
    private final int priority;
    private final boolean optional;
    private final boolean rateApplicable;
    private final ProductRef2[] triggers;
    private final ProductRef2[] targets;
    private final ProductRef2[] products;
    /**
     * Parallel arrays: index i holds the Threshold and Value of the i-th Levels row, in record
     * order.
     */
    private final Amount[] levelThresholds;
    private final Amount[] levelValues;
    private final Amount[] thresholds;
    private final Amount rateValue;
    private final int quantity;
    /**
     * Either empty when the time is absent, or exactly {hour, minute}.
     */
    private final int[] startTime;
    private final int[] endTime;
    private final DataRecord definition;
    private LoyaltyRuleState state = LoyaltyRuleState.NONE;

    public LoyaltyRule(DataRecord def) {
        definition = def;
        id = def.getInteger("Id").longValue();
        // Kind and, when present, ValueKind must match a constant name of PromotionType or
        // RuleKind exactly, or valueOf throws IllegalArgumentException and no rule is built.
        kind = PromotionType.valueOf(def.getString("Kind"));
        valueKind = def.hasValue("ValueKind") ? RuleKind.valueOf(def.getString("ValueKind")) : RuleKind.RATE;
        priority = def.hasValue("Priority") ? def.getInteger("Priority").intValue() : 0;
        // Optional defaults to false and RateApplicable to true, so only an explicit false
        // switches RateApplicable off.
        optional = def.hasValue("Optional") && def.getBoolean("Optional").booleanValue();
        rateApplicable = !def.hasValue("RateApplicable") || def.getBoolean("RateApplicable").booleanValue();
        triggers = refs(def, "TriggerProducts");
        targets = refs(def, "TargetProducts");
        products = refs(def, "Products");
        // Levels are copied in record order; lookupRate keeps the last level reached, so it gives
        // the highest one only when thresholds ascend.
        RecordList levels = RecordUtils.listOf(def, "Levels");
        levelThresholds = new Amount[levels.size()];
        levelValues = new Amount[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            DataRecord level = (DataRecord) levels.get(i);
            levelThresholds[i] = level.getAmount("Threshold");
            levelValues[i] = level.getAmount("Value");
        }
        RecordList t = RecordUtils.listOf(def, "Thresholds");
        thresholds = new Amount[t.size()];
        for (int i = 0; i < t.size(); i++) {
            // Each Thresholds entry is converted through AmountFactory.of; computeThresholdSplit
            // uses them only when there are exactly three.
            thresholds[i] = AmountFactory.of(t.get(i));
        }
        rateValue = def.hasValue("RateValue") ? def.getAmount("RateValue") : AmountFactory.ZERO;
        // The default of 2 means that each unit at RateValue needs one other counted unit before
        // it.
        quantity = def.hasValue("Quantity") ? def.getInteger("Quantity").intValue() : 2;
        startTime = time(def, "StartTime");
        endTime = time(def, "EndTime");
    }

    private static ProductRef2[] refs(DataRecord def, String name) {
        RecordList list = RecordUtils.listOf(def, name);
        ProductRef2[] result = new ProductRef2[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = RecordUtils.toRef(list.get(i));
        }
        return result;
    }

    // "HH:mm" as {hour, minute}; none when absent.
    private static int[] time(DataRecord def, String name) {
        if (!def.hasValue(name)) {
            return new int[0];
        }
        // Only the first two colon-separated parts are used, so "08:30" gives {8, 30}; text
        // without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] parts = def.getString(name).split(":");
        return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
    }

    private static boolean contains(ProductRef2[] refs, ProductRef2 product) {
        for (ProductRef2 ref : refs) {
            // Products match when compareTo gives zero, not through equals.
            if (ref.compareTo(product) == 0) {
                return true;
            }
        }
        return false;
    }

    // the definition record the rule was read from
    public DataRecord getDefinition() {
        return definition;
    }

    // what the loyalty server is told about the rule when the sale is saved
    public LoyaltyRuleState getState() {
        return state;
    }

    public void setState(LoyaltyRuleState state) {
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public PromotionType getKind() {
        return kind;
    }

    public RuleKind getValueKind() {
        return valueKind;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isRateApplicable() {
        return rateApplicable;
    }

    public ProductRef2[] getTargetProducts() {
        // Returns the internal array itself, not a copy; the same holds for getProducts,
        // getThresholds and the time getters.
        return targets;
    }

    public ProductRef2[] getProducts() {
        return products;
    }

    public boolean isTrigger(ProductRef2 product) {
        return contains(triggers, product);
    }

    public boolean isTarget(ProductRef2 product) {
        return contains(targets, product);
    }

    public boolean isAllowedProduct(ProductRef2 product) {
        return contains(products, product);
    }

    // Whether the product is one of the rule's (trigger, target or listed) products.
    public boolean contains(ProductRef2 product) {
        return isTrigger(product) || isTarget(product) || isAllowedProduct(product);
    }

    // The value of the highest level whose threshold the total reaches; null below the first level.
    public Amount lookupRate(Amount total) {
        // Every level is scanned without stopping early: with levels {100 gives 5, 200 gives 10},
        // a total of 150 gives 5, 250 gives 10 and 50 gives null.
        Amount found = null;
        for (int i = 0; i < levelThresholds.length; i++) {
            if (total.compareTo(levelThresholds[i]) >= 0) {
                found = levelValues[i];
            }
        }
        return found;
    }

    public Amount getRateValue() {
        return rateValue;
    }

    public Amount[] getThresholds() {
        return thresholds;
    }

    public int[] getStartTime() {
        return startTime;
    }

    public int[] getEndTime() {
        return endTime;
    }

    /**
     * Cross-selling: trigger units pair with units of the joint product (when the joint product is
     * the trigger itself, two of its units make a pair). used = the pairs this line can take: at
     * most the joint units available, the line's unpaired units and its quantity; {rate, used, used},
     * all zero when no pair is left.
     */
    public Double[] computeCrossSelling(Amount available, Amount unpaired, Amount quantity, boolean coupled) {
        // When coupled, each pair takes two units of the joint product, so 5 available units give
        // 2 pairs after rounding down.
        Amount used = coupled ? available.divide(AmountFactory.of(2), 0, Rounding.DOWN) : available;
        // These two steps keep the minimum of pairs, unpaired units and quantity: 2 pairs, 3
        // unpaired and quantity 1 give 1.
        used = used.compareTo(unpaired) < 0 ? used : unpaired;
        used = used.compareTo(quantity) < 0 ? used : quantity;
        // Zero or a negative count gives an all-zero result.
        if (!used.isPositive()) {
            return new Double[] { 0.0, 0.0, 0.0 };
        }
        // For example, RateValue 2.50 with 1 pair gives {2.5, 1.0, 1.0}.
        return new Double[] { rateValue.doubleValue(), used.doubleValue(), used.doubleValue() };
    }

    /**
     * Almost free: a line's units get the rule's price (RateValue) when the target units sorted
     * before it, less those the rule has booked already, number Quantity-1 per unit of it (buy
     * Quantity-1, the next for RateValue). {price, units booked, units of the others used}; the
     * booked units are zero when the line does not qualify.
     */
    public Double[] computeFreeItems(Amount before, Amount units, Amount used, Amount basePrice, Amount booked) {
        // With Quantity 3, a line of 2 units needs 4 earlier units, 2 for each unit.
        Amount needed = units.multiply(AmountFactory.of(quantity - 1));
        // Trace: before 10, booked 3 and used 2 leave 5, which is at least 4, so the result is
        // {RateValue, 2, 4}; before 5 would leave 0 and give {basePrice, 0, 0}.
        if (before.subtract(booked).subtract(used).compareTo(needed) < 0) {
            return new Double[] { basePrice.doubleValue(), 0.0, 0.0 };
        }
        return new Double[] { rateValue.doubleValue(), units.doubleValue(), needed.doubleValue() };
    }

    /**
     * Up to X units of the group at price Y, the units above X at price Z (Thresholds {X, Y, Z}):
     * {Y, units at Y, units at Z, Z} for the units counted so far (earlier lines) plus this line's.
     */
    public Amount[] computeThresholdSplit(Amount counted, Amount units, Amount extra, Amount reserved) {
        // Any other number of thresholds yields four zero amounts rather than indexing the array.
        if (thresholds.length != 3) {
            return new Amount[] { AmountFactory.ZERO, AmountFactory.ZERO, AmountFactory.ZERO, AmountFactory.ZERO };
        }
        // For example, counted 2, units 3, extra 0 and reserved 1 give all = 4.
        Amount all = counted.add(units).add(extra).subtract(reserved);
        // With X = 3, those 4 units split into 3 at Y and 1 at Z; when all is at most X, nothing
        // goes to Z.
        Amount atY = all.compareTo(thresholds[0]) < 0 ? all : thresholds[0];
        return new Amount[] { thresholds[1], atY, all.subtract(atY), thresholds[2] };
    }
}
