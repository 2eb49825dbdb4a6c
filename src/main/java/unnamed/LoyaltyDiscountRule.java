/*
 * Computes per-line loyalty discounts for a receipt from a sorted set of promotion rules plus
 * session settings: a base rate, an alternative rate, coupon rates, a shell coupon and a
 * whole-receipt value discount. calculate clears the shared PromotionState, records each
 * non-skipped line, gathers the rules that match some line, then applies each rule in RuleOrder to
 * each line it applies to, writing prices and discounts back into ReceiptLines. Lines that no rule
 * was applied to then get a default rate, shell coupon value is spread as extra rate over eligible
 * lines, and a VALUE current discount is applied last. capDiscount is the shared step that merges
 * a proposed rate with the base rate, a coupon or current rate and the context balance cap.
 * Coupons, the current discount and the alternative rate must be set before calculate to take
 * effect.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * Holds one loyalty session: rules are read in the constructor, while state is cleared, rules
 * reassigned and cachedTotal reset at the start of each calculate call, so one instance serves
 * repeated recalculations of the same receipt.
 */
class LoyaltyDiscountRule implements LoyaltyOutcome
{
    /**
     * Prefix for the log messages written during calculation.
     */
    private static final String LOGTAG = "[TComarchLoyaltyService.receiptSubtotalNew]";

    /**
     * Shared transaction context: the rule-carrying constructors store the rule source in it, and
     * calculation reads its balance, online and offline flags, totalValue and discountValue.
     */
    final LoyaltyTransaction context;
    /**
     * When true, collectRules returns no rules, so non-skipped lines fall through to the default
     * discount; set through setSkipRules.
     */
    private boolean ignoreRules = false;
    /**
     * createSession refuses to start when this is false, throwing errorMessage.
     */
    private boolean valid = false;
    private String errorMessage = "";
    private String description = "";
    DiscountSettings settings = null;
    /**
     * Base rate taken from the source response amount, zero for the code-only constructor; used as
     * the rateDiscount in applyRule and as the default rate for untouched lines.
     */
    private Amount rate = AmountFactory.ZERO;
    /**
     * Alternative rate used instead of rate for lines whose status is 0, but only while it is
     * positive; set through setAltRate.
     */
    private Amount altRate = AmountFactory.ZERO;
    /**
     * Working list of rules for the current calculation; the constructors fill and sort it, but
     * calculateDiscounts replaces it with the output of collectRules.
     */
    private ArrayList<LoyaltyRule> rules = new ArrayList<LoyaltyRule>();
    /**
     * Full sorted rule list that matchRules checks against each line; kept apart from rules so
     * filtering for one receipt does not lose rules for the next calculation.
     */
    private ArrayList<LoyaltyRule> allRules = new ArrayList<LoyaltyRule>();
    String code;
    /**
     * True for the constructors taking a code; lets optional rules through collectRules and lets
     * totalEligible count lines that are only eligible for rules.
     */
    private boolean active = false;
    /**
     * Per-calculation bookkeeping of line values, per-rule amounts, stored results and one-shot
     * flags, read and written by applyRule and ruleApplies.
     */
    private PromotionState state = new PromotionState(this);
    private LoyaltyService lookup = null;
    ResponseInfo source;
    /**
     * Discount set from outside through setCurrentDiscount; a positive RATE value can raise capped
     * rates in capDiscount, and a VALUE one is applied to the whole receipt at the end of
     * calculateDiscounts.
     */
    private Discount currentDiscount = Discounts.create(DiscountType2.NONE, AmountFactory.ZERO);
    private DiscountSlot[] slots = new DiscountSlot[0];
    /**
     * Coupon rates keyed by the string passed to putCouponDiscount; capDiscount looks them up by
     * line id, and setCurrentDiscount empties the map when the current discount is NONE or zero.
     */
    private HashMap<String, Discount> couponDiscounts = new HashMap<String, Discount>();
    /**
     * Shell coupon set from registerCoupon; when present it makes calculateDiscounts spread its
     * value across eligible lines.
     */
    private CouponSet shellCoupon = null;
    /**
     * True when the last non-shell coupon set registered had items; forces the line-total rate
     * step for untouched lines even while online.
     */
    private boolean hasCoupons = false;
    /**
     * Result of totalEligible, computed by the first nr3 rule line that needs it and reset to null
     * at each calculation, so it is shared by all lines of one pass.
     */
    private Amount cachedTotal = null;

    /**
     * Builds the list of rules to run: each rule from allRules that matches at least one
     * non-skipped line, kept once per id with the first match winning, with optional rules dropped
     * unless active, then sorted by RuleOrder. A RuleException while reading a line skips that
     * line only, and with ignoreRules set the result is empty.
     */
    private ArrayList<LoyaltyRule> collectRules(ReceiptLines rsi)
    {
        HashMap<String, LoyaltyRule> resultSet = new HashMap<String, LoyaltyRule>();

        for (int i = 0; i < rsi.getCount(); i++)
        {
            try
            {
                if (!rsi.isSkipped(i))
                {
                    ProductRef2 prod = rsi.getProduct(i);

                    if (!ignoreRules)
                    {
                        ArrayList<LoyaltyRule> l = matchRules(prod, rsi, i);

                        for (int j = 0; j < l.size(); j++)
                        {
                            LoyaltyRule rule = l.get(j);

                            // Rule ids are compared as decimal strings, so two wrappers with the
                            // same id count as one rule even though they are distinct objects.
                            if (!resultSet.containsKey(Long.toString(rule.getId())))
                            {
                                resultSet.put(Long.toString(rule.getId()), rule);
                            }
                        }
                    }
                }
            }
            catch (RuleException e)
            {
            }
        }

        ArrayList<LoyaltyRule> resultList = new ArrayList<LoyaltyRule>();

        for (String key : resultSet.keySet())
        {
            LoyaltyRule rule = resultSet.get(key);
            if (rule.isOptional() && !active)
            {
                continue;
            }
            resultList.add(rule);
        }

        // The HashMap gives no order, so this sort is what fixes the order in which
        // calculateDiscounts applies the rules.
        Collections.sort(resultList, new RuleOrder(context));
        return resultList;
    }

    /**
     * Opens an inactive session without a code: it is marked valid, keeps message only for
     * createSession, and builds its rule lists from loyaltyInfo.
     */
    public LoyaltyDiscountRule(LoyaltyTransaction _context, RuleSource loyaltyInfo, ResponseInfo source, LoyaltyService lookup, String message)
    {
        this.context = _context;
        this.lookup = lookup;
        this.code = "";

        active = false;

        this.source = source;
        valid = true;
        errorMessage = new String(message);
        // Publishes the rule source on the shared context; a null source leaves both rule lists
        // empty.
        _context.loyaltyInfo = loyaltyInfo;

        if (_context.loyaltyInfo != null)
        {
            for (int i = 0; i < _context.loyaltyInfo.getRules().length; i++)
            {
                // Each source rule is wrapped twice, so rules and allRules hold separate
                // LoyaltyRule objects.
                rules.add(new LoyaltyRule(_context.loyaltyInfo.getRules()[i]));
                allRules.add(new LoyaltyRule(_context.loyaltyInfo.getRules()[i]));
            }
        }

        Collections.sort(rules, new RuleOrder(_context));
        Collections.sort(allRules, new RuleOrder(_context));
        // The base rate comes from the response amount, so source must not be null here.
        rate = this.source.getAmount();
    }

    /**
     * Same as the first constructor, but active, with the given code, and valid only if the
     * response says so, so createSession fails with message when the response is invalid.
     */
    public LoyaltyDiscountRule(LoyaltyTransaction _context, String code, RuleSource loyaltyInfo, ResponseInfo source, LoyaltyService lookup, String message)
    {
        this.context = _context;
        this.lookup = lookup;
        this.code = code;

        this.active = true;

        this.source = source;
        this.valid = this.source.isValid();
        this.errorMessage = new String(message);
        _context.loyaltyInfo = loyaltyInfo;

        if (_context.loyaltyInfo != null)
        {
            for (int i = 0; i < _context.loyaltyInfo.getRules().length; i++)
            {
                rules.add(new LoyaltyRule(_context.loyaltyInfo.getRules()[i]));
                allRules.add(new LoyaltyRule(_context.loyaltyInfo.getRules()[i]));
            }
        }

        Collections.sort(rules, new RuleOrder(_context));
        Collections.sort(allRules, new RuleOrder(_context));
        rate = this.source.getAmount();
    }

    /**
     * Active session with a code and no rules: the context's rule source is left as it is,
     * allRules stays empty and rate is zero, so calculation only applies default, coupon, shell
     * coupon and value discounts.
     */
    public LoyaltyDiscountRule(LoyaltyTransaction _context, String code, ResponseInfo source, LoyaltyService lookup, String message)
    {
        this.context = _context;
        this.lookup = lookup;
        this.code = code;

        this.active = true;

        this.source = source;
        this.valid = true;
        this.errorMessage = new String(message);
        this.rate = AmountFactory.ZERO;
    }

    @Override
    public boolean isActive()
    {
        return this.active;
    }

    @Override
    public void beginReceipt(ReceiptLines rsi)
    {
    }

    /**
     * Registers one line in state. Non-skipped lines pass their value and quantity objects as they
     * are; skipped lines are recorded only when isOriginal is false, and then as copies.
     * calculateDiscounts calls it with isOriginal true, so skipped lines stay out of state.
     */
    private void recordLine(int index, ReceiptLines rsi, boolean isOriginal) throws RuleException
    {
        ProductRef2 product = rsi.getProduct(index);
        boolean skipped = rsi.isSkipped(index);
        int lineId = Integer.valueOf(rsi.getLineId(index));

        if (skipped)
        {
            if (!isOriginal)
            {
                state.addRule(product, lineId, rsi.getValue(index).copy(), rsi.getQuantity(index).copy());
            }
        }
        else
        {
            state.addRule(product, lineId, rsi.getValue(index), rsi.getQuantity(index));
        }
    }

    /**
     * Merges a proposed discount with the base rate and caps it. Non-RATE proposals, or a proposal
     * whose type differs from maxRate, come back unchanged. Otherwise the two rates are added,
     * raised to the line's RATE coupon (or, without one, to a positive RATE current discount) if
     * that is higher, and cut to limit when limit is above -1. Example: proposed 5 plus maxRate 10
     * gives 15; a coupon of 20 raises it to 20; a balance of 12 cuts it to 12.
     */
    private Discount capDiscount(Discount maxRate, Discount proposed, BigDecimal limit, ReceiptLines rsi, int index) throws RuleException
    {
        if (proposed.getType() != DiscountType2.RATE)
        {
            return proposed;
        }
        if (proposed.getType() != maxRate.getType())
        {
            return proposed;
        }

        Amount total = proposed.getAmount().add(maxRate.getAmount());

        if (isEnabled())
        {
            Discount couponDiscount = couponDiscounts.get(rsi.getLineId(index));
            // A RATE coupon on the line takes precedence over the current discount: when one
            // exists, the current discount is not compared even if it is larger.
            if (currentDiscount.getType() == DiscountType2.RATE && currentDiscount.getAmount().isPositive() || couponDiscount != null && couponDiscount.getType() == DiscountType2.RATE)
            {
                if (couponDiscount != null && couponDiscount.getType() == DiscountType2.RATE)
                {
                    if (couponDiscount.getAmount().compareTo(total) > 0)
                    {
                        total = couponDiscount.getAmount();
                    }
                }
                else if (currentDiscount.getAmount().compareTo(total) > 0)
                {
                    total = currentDiscount.getAmount();
                }
            }
        }

        // A null limit, or one of -1 or below, means no cap.
        if (limit != null && limit.compareTo(new BigDecimal(-1)) > 0 && total.compareTo(AmountFactory.of(limit)) > 0)
        {
            total = AmountFactory.of(limit);
        }

        return Discounts.create(proposed.getType(), total);
    }

    /**
     * Sums the quantities of lines that count toward a spend-based rule; an active session also
     * counts lines that are not eligible but are eligible for rules. Skipped status is not checked
     * here.
     */
    private Amount totalEligible(ReceiptLines rsi) throws RuleException
    {
        Amount ones = AmountFactory.ZERO;

        for (int position = 0; position < rsi.getCount(); position++)
        {
            boolean eligible = rsi.isEligible(position);
            if (!eligible && active)
            {
                eligible = rsi.isEligibleForRules(position);
            }
            if (eligible)
            {
                ones = ones.add(rsi.getQuantity(position));
            }
        }

        return ones;
    }

    /**
     * Applies one rule to the line at offset according to its kind; some kinds change the line's
     * discount, others write a new value through setQuantity or touch several lines at once.
     * suggestedDiscount keeps a copy of the discount on entry, and the new discount is written
     * back at the end only if it differs and the rule is not flagged.
     */
    private void applyRule(int offset, ReceiptLines rsi, ProductRef2 product, LoyaltyRule rule) throws RuleException
    {
        try
        {
            ArrayList<Integer> maybePrices = null;
            Discount discount;

            discount = rsi.getDiscount(offset);
            Discount suggestedDiscount;
            discount = suggestedDiscount = Discounts.create(discount.getType(), discount.getAmount());
            // Result stored for this line by an earlier rule in the same calculation;
            // cross-selling adds its new rate on top of it.
            Discount oldDiscount = state.getResult(Integer.valueOf(rsi.getLineId(offset)).intValue());
            Discount rateDiscount = Discounts.create(DiscountType2.RATE, rate);

            // Lines with status 0 use the alternative rate as the base rate when one is set.
            if (rsi.getStatus(offset) == 0 && altRate.isPositive())
            {
                rateDiscount = Discounts.create(DiscountType2.RATE, altRate);
            }

            // Rules that exclude the base rate still go through capDiscount, but with a zero base,
            // so only a coupon, the current discount and the balance cap can change their rate.
            if (!rule.isRateApplicable())
            {
                rateDiscount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
            }

            DiscountType2 discountType;
            // VALUE and VALUE_THRESHOLD rules produce a VALUE discount, which capDiscount returns
            // unchanged; other value kinds produce a RATE.
            if (rule.getValueKind() == RuleKind.VALUE || rule.getValueKind() == RuleKind.VALUE_THRESHOLD)
            {
                discountType = DiscountType2.VALUE;
            }
            else
            {
                discountType = DiscountType2.RATE;
            }

            switch (rule.getKind())
            {
                case Wartosciowy_staly:
                case Progowy_wartosciowy:
                {
                    Amount total = AmountFactory.ZERO;

                    // The looked-up rate depends on the total quantity of non-skipped lines,
                    // counting all lines when the rule has no target products and only target
                    // lines otherwise.
                    if (rule.getTargetProducts().length == 0)
                    {
                        for (int k = 0; k < rsi.getCount(); k++)
                        {
                            if (!rsi.isSkipped(k))
                            {
                                total = total.add(rsi.getQuantity(k));
                            }
                        }
                    }
                    else
                    {
                        for (int k = 0; k < rsi.getCount(); k++)
                        {
                            if (!rsi.isSkipped(k) && rule.isTarget(rsi.getProduct(k)))
                            {
                                total = total.add(rsi.getQuantity(k));
                            }
                        }
                    }

                    discount = Discounts.create(discountType, AmountFactory.of(rule.lookupRate(total)));
                    discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    break;
                }

                case Ilosciowy_staly:
                {
                    // The rate is looked up from the quantity of this product recorded in state.
                    discount = Discounts.create(discountType, AmountFactory.of(rule.lookupRate(state.totalFor(product))));
                    discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    break;
                }

                case Progowy_Ilosciowy:
                {
                    // A null lookup writes the line's base price back through setQuantity and
                    // gives it only the capped base rate; otherwise the looked-up amount is
                    // written through setQuantity and the discount stays as it came in.
                    Amount skip = rule.lookupRate(state.totalFor(product));
                    if (skip == null)
                    {
                        rsi.setQuantity(offset, rsi.getBasePrice(offset));
                        discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                        discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    }
                    else
                    {
                        rsi.setQuantity(offset, AmountFactory.of(skip));
                    }
                    break;
                }

                case Cross_sellingowe:
                {
                    // Cross-selling uses only the first target product as the joint product and
                    // does nothing unless that product is on a non-skipped line; coupled marks the
                    // case where this line is the joint product itself.
                    if (rule.getTargetProducts().length > 0)
                    {
                        boolean coupled = false;

                        ProductRef2 jointProduct = rule.getTargetProducts()[0];

                        if (hasMatchingLine(jointProduct, rsi))
                        {
                            Amount available = state.totalFor(jointProduct);
                            try
                            {
                                if (jointProduct.compareTo(product) == 0)
                                {
                                    coupled = true;
                                }
                            }
                            catch (RecordException e)
                            {
                                throw new RuleException(e.getMessage(), e);
                            }

                            Double[] ds = rule.computeCrossSelling(available, state.sumPoints(Integer.valueOf(rsi.getLineId(offset)).intValue()), rsi.getValue(offset), coupled);

                            // ds[0] is the extra rate, added to the rate state already holds for
                            // this line; a stored 10 plus ds[0] of 5 gives 15. A sum above
                            // MAX_RATE is dropped, leaving the incoming discount and state
                            // untouched.
                            Discount newDiscount = Discounts.create(discountType, AmountFactory.of(ds[0].doubleValue() + oldDiscount.getAmount().doubleValue()));

                            if (newDiscount.getAmount().compareTo(AmountFactory.MAX_RATE) <= 0)
                            {
                                discount = newDiscount;
                                // ds[1] is recorded against this line's product and ds[2] spread
                                // to the joint product, both at three decimals, so later rules see
                                // the amounts already used.
                                state.addAmount(rule.getId(), Integer.valueOf(rsi.getLineId(offset)).intValue(), product, AmountFactory.of(ds[1].doubleValue()).setScale(3));
                                state.distribute(rule.getId(), Integer.valueOf(rsi.getLineId(offset)).intValue(), jointProduct, AmountFactory.of(ds[2].doubleValue()).setScale(3));
                                state.putResult(Integer.valueOf(rsi.getLineId(offset)).intValue(), discount);
                            }
                        }
                    }

                    // The capping runs whether or not a cross-selling rate was found.
                    discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    break;
                }

                case Prawie_gratis:
                {
                    // The rule handles all of its target lines in one pass, then flags itself in
                    // state, so later lines for the same rule skip this case and the final
                    // discount write is skipped too.
                    if (!state.isFlagged(rule.getId()))
                    {
                        Amount ones = AmountFactory.ZERO;
                        maybePrices = new ArrayList<Integer>();

                        // Each non-skipped target line is reset to its base price with no
                        // discount, and its value summed into ones, before any free items are
                        // computed.
                        for (int k = 0; k < rsi.getCount(); k++)
                        {
                            if (!rsi.isSkipped(k) && rule.isTarget(rsi.getProduct(k)))
                            {
                                rsi.setQuantity(k, rsi.getBasePrice(k));
                                rsi.setDiscount(k, Discounts.create(DiscountType2.NONE, AmountFactory.ZERO));
                                ones = ones.add(rsi.getValue(k));
                                maybePrices.add(k);
                            }
                        }

                        // Lines are sorted with DiscountComparator and then walked from the last
                        // index down, so the line at the end of the sort order is handled first.
                        Collections.sort(maybePrices, new DiscountComparator(this, rsi));
                        Amount distances = null;

                        for (int m = maybePrices.size() - 1; m >= 0; m--)
                        {
                            int candidate = maybePrices.get(m);

                            discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                            discount = capDiscount(rateDiscount, discount, context.balance, rsi, candidate);
                            rsi.setDiscount(candidate, discount);

                            // distances collects the values of target lines that come before the
                            // candidate in sorted order; products collects target product keys up
                            // to and including the candidate for distributeToMatching.
                            distances = AmountFactory.ZERO;

                            HashMap<String, String> products = new HashMap<String, String>();
                            for (int k = 0; k <= m; k++)
                            {
                                int kt = maybePrices.get(k);

                                if (!rsi.isSkipped(kt))
                                {
                                    ProductRef2 rt = rsi.getProduct(kt);

                                    if (rule.isTarget(rt))
                                    {
                                        if (k < m)
                                        {
                                            distances = distances.add(rsi.getValue(kt));
                                        }

                                        products.put(rt.asString(), "");
                                    }
                                }
                            }

                            Amount ia = rsi.getValue(candidate);
                            Amount basePrice = rsi.getBasePrice(candidate);
                            Amount total = state.sumDiscountsFor(rule);
                            // computeFreeItems gets the preceding values, this line's value, its
                            // base price and what the rule has already given; ds[0] is written
                            // through setQuantity only when ds[1] is positive at three decimals.
                            Double[] ds = rule.computeFreeItems(distances, ia, AmountFactory.ZERO, basePrice, total);

                            state.addAmount(rule.getId(), Integer.valueOf(rsi.getLineId(candidate)).intValue(), product, AmountFactory.of(ds[1].doubleValue()).setScale(3));
                            state.distributeToMatching(rule.getId(), Integer.valueOf(rsi.getLineId(candidate)).intValue(), products, AmountFactory.of(ds[2].doubleValue()).setScale(3));

                            if (AmountFactory.of(ds[1].doubleValue()).setScale(3).isPositive())
                            {
                                rsi.setQuantity(candidate, AmountFactory.of(ds[0].doubleValue()));
                            }
                        }

                        // Second pass: the value left after the rule's discounts and points is
                        // handed out from the last sorted line down, each line taking at most its
                        // own undiscounted value, and the base rate is applied to that share.
                        Amount total = ones.subtract(state.sumDiscountsFor(rule)).subtract(state.sumPointsFor(rule));
                        distances = total;

                        for (int m = maybePrices.size() - 1; m >= 0; m--)
                        {
                            int candidate = maybePrices.get(m);

                            Amount ia = rsi.getValue(candidate).subtract(state.sumDiscounts(Integer.valueOf(rsi.getLineId(candidate)).intValue()));
                            if (ia.compareTo(distances) > 0)
                            {
                                ia = distances;
                            }

                            if (ia.isPositive())
                            {
                                discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                                discount = capDiscount(rateDiscount, discount, context.balance, rsi, candidate);

                                Amount v;

                                // Example: base price 10.00, share 2 and a capped rate of 5 give v
                                // = 20.00, then 1.00; with a net value of 20.00 and value 2, the
                                // line gets (20.00 - 1.00) / 2 = 9.50.
                                v = rsi.getBasePrice(candidate).multiply(ia).setScale(2);
                                v = v.multiply(discount.getAmount().movePoint(-2)).setScale(2);

                                rsi.setQuantity(candidate, rsi.getNetValue(candidate).subtract(v).divide(rsi.getValue(candidate), 2));
                                distances = distances.subtract(ia);
                            }
                        }

                        // Flagging only after both passes keeps the rule from running again for
                        // its other lines.
                        state.markFlag(rule.getId());
                    }
                    break;
                }

                case nr4_ZakupWGodzinach_ProduktowZGrupy_RabatXProc:
                {
                    Amount rateVal = rule.getRateValue();

                    if (rateVal.isPositive())
                    {
                        // The price becomes base price times (1 - rate/100) at two decimals, so 15
                        // on 10.00 gives 8.50; the discount stays as it came in.
                        Amount a = AmountFactory.ONE.subtract(rateVal.movePoint(-2));
                        rsi.setQuantity(offset, rsi.getBasePrice(offset).multiply(a).setScale(2));
                    }
                    break;
                }

                case nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN:
                {
                    Amount[] thr = rule.getThresholds();

                    if (thr.length == 3)
                    {
                        // Counts whole steps of thr[1] above thr[0] in the receipt total, rounding
                        // down. Example: total 250 with thresholds 100, 50 and 10 gives i = 3; 3 ×
                        // 50 × 10 / 100 = 15, and with cachedTotal 300 the rate is 15 / 300 =
                        // 0.0500, moved to 5.
                        int i = rsi.getTotal().subtract(thr[0]).divide(thr[1], 0, Rounding.DOWN).intValue();
                        if (i >= 1)
                        {
                            if (cachedTotal == null)
                            {
                                cachedTotal = totalEligible(rsi);
                            }
                            if (cachedTotal.isPositive())
                            {
                                Amount undiscrate = AmountFactory.of(i).multiply(thr[1]);

                                undiscrate = undiscrate.multiply(thr[2]).movePoint(-2);
                                undiscrate = undiscrate.divide(cachedTotal, 4).movePoint(2);

                                // The rate is capped to the context balance when that is above -1,
                                // as in capDiscount; the price is then base price times (1 -
                                // rate/100), so 4.00 at rate 5 becomes 3.80.
                                if (context.balance != null && context.balance.compareTo(new BigDecimal(-1)) > 0 && undiscrate.compareTo(AmountFactory.of(context.balance)) > 0)
                                {
                                    undiscrate = AmountFactory.of(context.balance);
                                }

                                Amount a = AmountFactory.ONE.subtract(undiscrate.movePoint(-2));
                                rsi.setQuantity(offset, rsi.getBasePrice(offset).multiply(a).setScale(2));
                            }
                        }
                    }
                    break;
                }

                case nr2_ZakupDoXProduktowZGrupy_CenaY_PowyzejCenaZ:
                {
                    // total sums the rule's stored value once per distinct target product found on
                    // non-skipped lines up to and including offset.
                    Amount total = AmountFactory.ZERO;

                    HashMap<String, String> nums = new HashMap<String, String>();
                    for (int sOffset = 0; sOffset <= offset; sOffset++)
                    {
                        if (!rsi.isSkipped(sOffset))
                        {
                            ProductRef2 sp = rsi.getProduct(sOffset);

                            if (rule.isTarget(sp))
                            {
                                String key = sp.asString();

                                if (nums.get(key) == null)
                                {
                                    total = total.add(state.getValue(rule.getId(), sp));
                                    nums.put(key, "");
                                }
                            }
                        }
                    }

                    Amount points = state.sumPoints(Integer.valueOf(rsi.getLineId(offset)).intValue());
                    rsi.getBasePrice(offset);

                    // The four results, each at three decimals, are the promo price, the count
                    // still at that price, the count allowed at the second tier and the
                    // second-tier price.
                    Amount[] ds = rule.computeThresholdSplit(total, points, AmountFactory.ZERO, AmountFactory.ZERO);

                    Amount newRate = AmountFactory.of(ds[0]).setScale(3);
                    Amount rateCount = AmountFactory.of(ds[1]).setScale(3);
                    Amount maxRate = AmountFactory.of(ds[2]).setScale(3);
                    Amount maxRateDiscount = AmountFactory.of(ds[3]).setScale(3);
                    // Walks target lines from the first up to offset, pricing each in full at
                    // newRate while rateCount covers its value and blending prices on the first
                    // line it does not cover.
                    if (rateCount.isPositive())
                    {
                        for (int sOffset = 0; sOffset <= offset; sOffset++)
                        {
                            if (!rsi.isSkipped(sOffset))
                            {
                                ProductRef2 sp = rsi.getProduct(sOffset);
                                Amount sPrice = rsi.getBasePrice(sOffset);

                                if (rule.isTarget(sp))
                                {
                                    Amount stotal = rsi.getValue(sOffset);

                                    if (rateCount.compareTo(stotal) >= 0)
                                    {
                                        rsi.setQuantity(sOffset, newRate);
                                        rateCount = rateCount.subtract(stotal);
                                        state.addValue(rule.getId(), Integer.valueOf(rsi.getLineId(sOffset)).intValue(), stotal);
                                    }
                                    else
                                    {
                                        // line is split between the promo price, the second-tier price and the regular price
                                        Amount subtotal = rateCount;
                                        Amount a = stotal.subtract(subtotal);

                                        if (a.compareTo(maxRate) > 0)
                                        {
                                            a = maxRate;
                                        }
                                        Amount rest = stotal.subtract(subtotal).subtract(a);

                                        // Weighted average price at two decimals. Example: value
                                        // 5, rateCount 2, newRate 3.00, maxRate 1, second tier
                                        // 4.00, base 5.00: a is capped to 1, rest is 2, and the
                                        // price is (6.00 + 4.00 + 10.00) / 5 = 4.00.
                                        Amount price = subtotal.multiply(newRate).add(a.multiply(maxRateDiscount)).add(rest.multiply(sPrice)).divide(stotal, 2);
                                        rsi.setQuantity(sOffset, price);

                                        // rateCount drops to zero here, so later target lines get
                                        // no promo share and only take what is left of maxRate.
                                        rateCount = rateCount.subtract(subtotal);
                                        maxRate = maxRate.subtract(a);

                                        if (subtotal.isPositive())
                                        {
                                            state.addValue(rule.getId(), Integer.valueOf(rsi.getLineId(sOffset)).intValue(), subtotal);
                                        }
                                        if (a.isPositive())
                                        {
                                            state.setValue(rule.getId(), Integer.valueOf(rsi.getLineId(sOffset)).intValue(), a);
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Points for this line are added to the rule's totals for its product after
                    // pricing.
                    state.accumulate(rule.getId(), product, points);

                    // When no promo count is left the line gets the capped base rate; otherwise
                    // its discount stays as it came in.
                    if (rateCount.isZero())
                    {
                        discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                        discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    }
                    break;
                }

                // Rule kinds with no case of their own give the line the capped base rate.
                default:
                    discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                    discount = capDiscount(rateDiscount, discount, context.balance, rsi, offset);
                    break;
            }

            // The write happens only when type or amount changed, so kinds that reprice through
            // setQuantity leave the line's discount untouched.
            if (!state.isFlagged(rule.getId()) && (suggestedDiscount.getType() != discount.getType() || !suggestedDiscount.getAmount().equals(discount.getAmount())))
            {
                rsi.setDiscount(offset, discount);
            }
        }
        catch (Throwable e)
        {
            // Unchecked exceptions are wrapped too, so calculateDiscounts treats them like any
            // rule failure and moves on to the next line.
            throw new RuleException(e.getMessage(), e);
        }
    }

    @Override
    public void onLines(ReceiptLines rsi, int[] map)
    {
    }

    @Override
    public PendingRequest createLine(ProductRef2 product, LineContext _context)
    {
        // Each new line gets a ResponseWaiter bound to this session's context and lookup service.
        return new ResponseWaiter(this.context, product, lookup);
    }

    @Override
    public String getDescription()
    {
        return new String(description);
    }

    @Override
    public Amount getRate()
    {
        return rate;
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Returns the rules from allRules that apply to the line, in allRules order.
     */
    private ArrayList<LoyaltyRule> matchRules(final ProductRef2 p, final ReceiptLines rsi, final int line) throws RuleException
    {
        ArrayList<LoyaltyRule> matches = new ArrayList<LoyaltyRule>();

        for (int i = 0; i < allRules.size(); i++)
        {
            LoyaltyRule rule = allRules.get(i);

            if (ruleApplies(rule, p, rsi, line))
            {
                matches.add(rule);
            }
        }

        return matches;
    }

    /**
     * Decides whether a rule applies to one line. Value-based kinds and nr3 apply to every line;
     * quantity kinds, Prawie_gratis and nr2 need the line's product to be a trigger; cross-selling
     * also needs its first target on the receipt and a positive rate; nr4 needs the current time
     * in its window. Unknown kinds do not apply.
     */
    private boolean ruleApplies(LoyaltyRule rule, ProductRef2 product, ReceiptLines rsi, int line) throws RuleException
    {
        final ProductRef2 prod = product;
        boolean result = false;

        switch (rule.getKind())
        {
            case Wartosciowy_staly:
            case Progowy_wartosciowy:
            case nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN:
                result = true;
                break;

            case Ilosciowy_staly:
            case Progowy_Ilosciowy:
            case Prawie_gratis:
            case nr2_ZakupDoXProduktowZGrupy_CenaY_PowyzejCenaZ:
                if (rule.isTrigger(prod))
                {
                    result = true;
                }

                break;

            case Cross_sellingowe:
                if (rule.isTrigger(prod) && rule.getTargetProducts().length > 0)
                {
                    ProductRef2 cp = rule.getTargetProducts()[0];

                    if (hasMatchingLine(cp, rsi))
                    {
                        boolean coupled = false;
                        try
                        {
                            if (cp.compareTo(prod) == 0)
                                coupled = true;
                        }
                        catch (RecordException e)
                        {
                            throw new RuleException(e.getMessage(), e);
                        }

                        // The rate is computed with state as it is at this moment; applyRule
                        // computes it again when the rule is run.
                        Double[] ds = rule.computeCrossSelling(state.totalFor(cp), state.sumPoints(Integer.valueOf(rsi.getLineId(line)).intValue()), rsi.getValue(line), coupled);

                        if (ds[0] > 0.0)
                        {
                            result = true;
                        }
                    }
                }
                break;

            case nr4_ZakupWGodzinach_ProduktowZGrupy_RabatXProc:
                // times are compared as minutes since midnight
                DatePeriod now = DateUtils.now();
                int[] startTime = rule.getStartTime();
                int[] endTime = rule.getEndTime();

                // Start and end are hour and minute pairs; any other length leaves the rule not
                // applying.
                if (startTime.length == 2 && endTime.length == 2)
                {
                    int startMinutes = startTime[0] * 60 + startTime[1];
                    int endMinutes = endTime[0] * 60 + endTime[1];
                    int nowMinutes = now.getHour() * 60 + now.getMinute();

                    // Both ends are inclusive and the window is a plain range, so 08:00 to 16:30
                    // (480 to 990) matches at 16:30, while a window whose end is before its start
                    // matches no time.
                    if (nowMinutes >= startMinutes && nowMinutes <= endMinutes)
                    {
                        // An empty product list means every product qualifies.
                        if (rule.getProducts().length == 0)
                        {
                            result = true;
                            break;
                        }
                        if (rule.isAllowedProduct(prod))
                        {
                            result = true;
                            break;
                        }
                        result = false;
                    }
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * True when a non-skipped line carries product p; lines whose reading or comparison throws are
     * passed over.
     */
    private boolean hasMatchingLine(ProductRef2 p, ReceiptLines rsi)
    {
        for (int i = 0; i < rsi.getCount(); i++)
        {
            try
            {
                if (rsi.isSkipped(i))
                {
                    continue;
                }

                if (rsi.getProduct(i).compareTo(p) == 0)
                {
                    return true;
                }
            }
            catch (RuleException e)
            {
            }
            catch (RecordException e)
            {
            }
        }

        return false;
    }

    /**
     * Hands out a TransactionInfo for this session, or fails with the stored message when the
     * session is invalid.
     */
    @Override
    public TransactionDetails createSession() throws RuleException
    {
        if (!valid)
        {
            throw new RuleException(errorMessage);
        }
        return new TransactionInfo(this);
    }

    @Override
    public void onEvent(boolean code, LineContext _context)
    {
    }

    @Override
    public RuleResult calculate(ReceiptLines rsi)
    {
        return calculateDiscounts(rsi);
    }

    /**
     * Runs one full calculation over the receipt. Exceptions from single lines are swallowed so
     * the rest of the receipt is still processed, and a failure result is returned only when more
     * shell coupons are presented than the receipt allows.
     */
    private RuleResult calculateDiscounts(ReceiptLines rsi)
    {
        // Recording happens before any rule runs, because rule kinds read quantities and totals
        // per product from state.
        state.clear();
        for (int i = 0; i < rsi.getCount(); i++)
        {
            try
            {
                recordLine(i, rsi, true);
            }
            catch (RuleException e)
            {
            }
        }

        // defaultMap starts with each non-skipped index; an index is removed once a rule has been
        // applied to it, and what remains gets the default discount.
        HashMap<Integer, String> defaultMap = new HashMap<Integer, String>();

        for (int i = 0; i < rsi.getCount(); i++)
        {
            try
            {
                if (!rsi.isSkipped(i))
                {
                    defaultMap.put(new Integer(i), "0");
                }
            }
            catch (RuleException e)
            {
            }
        }

        rules = collectRules(rsi);
        // Reset so the first nr3 rule line in this calculation recomputes the eligible total.
        cachedTotal = null;

        Stopwatch timer = DateUtils.createStopwatch();
        timer.start();

        // Rules form the outer loop, so one rule runs over all lines before the next; a rule
        // earlier in RuleOrder sees lines before later rules change them.
        for (int j = 0; j < rules.size(); j++)
        {
            LoyaltyRule rule = rules.get(j);

            for (int i = 0; i < rsi.getCount(); i++)
            {
                try
                {
                    if (rsi.isSkipped(i))
                    {
                        continue;
                    }

                    ProductRef2 prod = rsi.getProduct(i);

                    if (ruleApplies(rule, prod, rsi, i))
                    {
                        applyRule(i, rsi, prod, rule);
                        // Removed even if applyRule left the discount unchanged; if applyRule
                        // throws, the index stays and the line gets the default discount.
                        defaultMap.remove(new Integer(i));
                    }
                }
                catch (RuleException e)
                {
                }
            }
        }

        // The elapsed time covers only the rule loop and is logged with the rule and line counts.
        timer.stop();

        AppSettings.getLogger().log(Level.INFO, LOGTAG + " ilosc regul: " + Integer.toString(rules.size()));
        AppSettings.getLogger().log(Level.INFO, LOGTAG + " ilosc pozycji: " + Integer.toString(rsi.getCount()));
        AppSettings.getLogger().log(Level.INFO, LOGTAG + " naliczanie rabatu: " + timer.getElapsedMillis() + " ms");

        try
        {
            // lines not touched by any rule get the default discount
            for (int i : defaultMap.keySet())
            {
                Discount discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);

                // The default starts at zero, or at the alternative rate on status 0 lines.
                if (rsi.getStatus(i) == 0 && altRate.isPositive())
                {
                    discount = Discounts.create(DiscountType2.RATE, altRate);
                }

                // With a positive base rate or any coupon rates, the default becomes the capped
                // base rate, replacing the alternative rate.
                if (rate.isPositive() || !couponDiscounts.isEmpty())
                {
                    Discount cappedDiscount = Discounts.create(DiscountType2.RATE, rate);
                    discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                    discount = capDiscount(discount, cappedDiscount, context.balance, rsi, i);
                }

                // Offline, or with coupons registered, a positive line total is used as the rate
                // instead, again through capDiscount; a line total of 7 with no coupon, current
                // rate or cap gives a rate of 7.
                if (!context.online || hasCoupons)
                {
                    Amount ticketLevelTotal = rsi.getLineTotal(i);
                    if (ticketLevelTotal.isPositive())
                    {
                        Discount cappedDiscount = Discounts.create(DiscountType2.RATE, ticketLevelTotal);
                        discount = Discounts.create(DiscountType2.RATE, AmountFactory.ZERO);
                        discount = capDiscount(discount, cappedDiscount, context.balance, rsi, i);
                    }
                }

                rsi.setDiscount(i, discount);
            }

            // Shell coupons need a registered ShellCoupon set and positive totalValue and
            // discountValue in the context.
            if (shellCoupon != null && shellCoupon.getKind() == CouponKind.ShellCoupon && context.totalValue.isPositive() && context.discountValue.isPositive())
            {
                Discount zeroDiscount = Discounts.create(DiscountType2.NONE, AmountFactory.ZERO);
                Discount cappedDiscount;
                Amount trsVal = AmountFactory.ZERO;
                Amount trsValBase = AmountFactory.ZERO;
                Discount d = null;

                // First pass sums the net values of eligible lines as discounted (trsVal) and with
                // discounts removed (trsValBase); offline, lines with status other than 0 are left
                // out.
                for (int i = 0; i < rsi.getCount(); i++)
                {
                    if (!rsi.isSkipped(i) && rsi.isEligible(i))
                    {
                        if (context.offline && rsi.getStatus(i) != 0)
                        {
                            continue;
                        }
                        d = rsi.getDiscount(i);
                        trsVal = trsVal.add(rsi.getNetValue(i));
                        // Measures the line's net value with its discount taken off, then puts the
                        // same discount object back straight away. Lines without a discount add
                        // their net value to trsValBase as it is.
                        if (!d.getAmount().isZero())
                        {
                            rsi.setDiscount(i, zeroDiscount);
                            trsValBase = trsValBase.add(rsi.getNetValue(i));
                            rsi.setDiscount(i, d);
                        }
                        else
                        {
                            trsValBase = trsValBase.add(rsi.getNetValue(i));
                        }
                    }
                }

                // Each discountValue of discounted spend allows one coupon: trsVal 400 and
                // discountValue 100 allow 4, so a fifth coupon makes the calculation return a
                // failure result with this message.
                Amount[] rc = trsVal.divideAndRemainder(context.discountValue);

                int maxNumber = rc[0].intValue();

                if (shellCoupon.getItems().length > maxNumber)
                {
                    return new ReceiptResult(false, true, "Zbyt du\u017co kupon\u00f3w, maksymalna ilo\u015b\u0107 dla tego paragonu to: " + Integer.toString(maxNumber));
                }

                // The coupon value becomes one extra rate for all eligible lines: 2 coupons at
                // totalValue 10 over a base of 400 give 20 / 400 = 0.0500, moved to 5.
                Amount valueToDiscount = AmountFactory.of(shellCoupon.getItems().length).multiply(context.totalValue);
                Amount equivDiscRate = valueToDiscount.divide(trsValBase, 4).movePoint(2);

                AppSettings.getLogger().log(Level.INFO, LOGTAG + " kupony Shell: ilosc=" + Integer.toString(shellCoupon.getItems().length) + ", valueToDiscount=" + valueToDiscount.format("0.00") + ", trsValBase=" + trsValBase.format("0.00") + ", equivDiscRate=" + equivDiscRate.format("0.0000"));

                for (int i = 0; i < rsi.getCount(); i++)
                {
                    try
                    {
                        if (!rsi.isSkipped(i) && rsi.isEligible(i))
                        {
                            if (context.offline && rsi.getStatus(i) != 0)
                            {
                                AppSettings.getLogger().log(Level.INFO, LOGTAG + " kupony Shell: pominieta przez AR=" + Integer.toString(i));
                            }
                            else
                            {
                                d = rsi.getDiscount(i);
                                // Only lines with a RATE discount receive the extra rate; others
                                // keep their discount, and a sum at or above MAX_RATE is set to
                                // 99.
                                if (d.getType() == DiscountType2.RATE)
                                {
                                    Amount disc = d.getAmount();
                                    disc = disc.add(equivDiscRate);
                                    if (disc.compareTo(AmountFactory.MAX_RATE) >= 0)
                                    {
                                        disc = AmountFactory.of(99);
                                    }

                                    cappedDiscount = Discounts.create(DiscountType2.RATE, disc);

                                    AppSettings.getLogger().log(Level.INFO, LOGTAG + " kupony Shell: linia=" + Integer.toString(i) + ", setDiscount=" + disc.format("0.0000"));
                                    rsi.setDiscount(i, cappedDiscount);
                                }
                            }
                        }
                        else
                        {
                            AppSettings.getLogger().log(Level.INFO, LOGTAG + " kupony Shell: cena zamknieta=" + Integer.toString(i));
                        }
                    }
                    catch (RuleException re)
                    {
                    }
                }
            }
        }
        catch (RuleException e)
        {
            // An exception here ends the default and shell coupon stages for the remaining lines,
            // but the value discount below still runs and the result is still success.
            e.printStackTrace();
        }

        try
        {
            // A VALUE current discount is applied to the receipt after all line rates are set.
            if (currentDiscount.getType() == DiscountType2.VALUE)
            {
                rsi.applyValueDiscount(currentDiscount.getAmount());
            }
        }
        catch (RuleException e)
        {
            e.printStackTrace();
        }

        return new ReceiptResult(true, false, "");
    }

    /**
     * The session code is used for both header fields; sessions opened without a code pass an
     * empty string.
     */
    @Override
    public Header createHeader()
    {
        return Headers.create(code, code, null);
    }

    @Override
    public void onFinish(ReceiptLines rsi)
    {
    }

    @Override
    public void onPrint(Printer printer, String text, ReceiptLines rsi)
    {
    }

    /**
     * Refuses a new discount type only while coupon rates are held and the current discount is
     * nonzero and of another type; everything else is allowed.
     */
    @Override
    public boolean canApply(DiscountType2 new_param, Amount discount)
    {
        if (!couponDiscounts.isEmpty() &&
                currentDiscount.getType() != DiscountType2.NONE &&
                !currentDiscount.getAmount().isZero() &&
                currentDiscount.getType() != new_param)
        {
            return false;
        }

        return true;
    }

    @Override
    public String getTag()
    {
        return "";
    }

    @Override
    public void onUpdate(LineContext _context, UpdateInfo status)
    {

    }

    @Override
    public int getPriority()
    {
        return -1;
    }

    @Override
    public void setCurrentDiscount(Discount d)
    {
        this.currentDiscount = d;

        // Dropping the current discount also drops all coupon rates.
        if (d.getType() == DiscountType2.NONE || d.getAmount().isZero())
        {
            couponDiscounts.clear();
        }
    }

    @Override
    public Discount getCurrentDiscount()
    {
        return currentDiscount;
    }

    @Override
    public void putCouponDiscount(String coupon, Discount d, CouponSink sink)
    {
        // The sink is not used; a repeated key replaces the earlier rate.
        couponDiscounts.put(coupon, d);
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Any nonzero amount counts, whatever its type.
     */
    @Override
    public boolean hasDiscount()
    {
        if (!currentDiscount.getAmount().isZero())
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSkipRules()
    {
        return ignoreRules;
    }

    /**
     * Takes effect at the next calculation, through collectRules.
     */
    @Override
    public void setSkipRules(boolean skip)
    {
        ignoreRules = skip;
    }

    @Override
    public void onToggle(boolean enabled)
    {

    }

    /**
     * A shell coupon set replaces any earlier one; another set updates hasCoupons by whether it
     * has items. The returned list is empty in each case.
     */
    @Override
    public List<CouponItem> registerCoupon(CouponSet s)
    {
        if (s.getKind() == CouponKind.ShellCoupon)
        {
            this.shellCoupon = s;
        }
        else
        {
            if (s.getItems().length > 0)
            {
                hasCoupons = true;
            }
            else
            {
                hasCoupons = false;
            }
        }
        return new ArrayList<CouponItem>();
    }

    @Override
    public ExtraLine[] getExtraLines()
    {
        return new ExtraLine[0];
    }

    @Override
    public void onCalc(ReceiptLines rsi)
    {

    }

    /**
     * Stored as given; only a positive value changes anything, in applyRule and in the default
     * stage.
     */
    @Override
    public void setAltRate(Amount rate)
    {
        altRate = rate;
    }

    @Override
    public ExtraLine[] getExtraItems()
    {
        return new ExtraLine[0];
    }
}
