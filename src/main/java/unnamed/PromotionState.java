/*
 * Collects PromotionRule entries for a receipt and spreads discount amounts over them in list
 * order, each rule capped by its remaining capacity. Rules are found by index or by product key.
 * Results per rule code, accumulated values per type and key, and per-type flags are kept in
 * separate maps, and clear empties all of them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

class PromotionState {
    private HashMap<String,Discount> resultsByCode;
    private ArrayList<PromotionRule> rules;
    /**
     * Running sum of the discounts passed to addRule, each signed by the sign of its points.
     */
    private Amount total;
    private HashMap<String,Amount> valuesByKey;
    /**
     * Used as a set: only the keys matter, and the values are empty strings.
     */
    private HashMap<String,String> flags;
    final LoyaltyDiscountRule owner;

    PromotionState(LoyaltyDiscountRule newOwner){
        owner = newOwner;
        resultsByCode = new HashMap<String,Discount>();
        rules = new ArrayList<PromotionRule>();
        total = AmountFactory.ZERO;
        valuesByKey = new HashMap<String,Amount>();
        flags = new HashMap<String,String>();
    }

    /**
     * Creates a rule whose capacity is points. With points of 0 or more, the discount is added to
     * the rule and to the state total; with negative points it is subtracted from both, so points
     * -5 with discount 3 gives totalDiscount -3.
     */
    void addRule(ProductRef2 key,int ruleIndex,Amount points,Amount discount){
        PromotionRule rule = new PromotionRule(this,key);
        rule.index = ruleIndex;
        rule.totalPoints = rule.totalPoints.add(points);
        if (points.compareTo(AmountFactory.ZERO) >= 0){
            rule.totalDiscount = rule.totalDiscount.add(discount);
            total = total.add(discount);
        }else{
            rule.totalDiscount = rule.totalDiscount.subtract(discount);
            total = total.subtract(discount);
        }
        // Rules keep their insertion order, which is the order in which distribute fills them.
        rules.add(rule);
    }

    void putResult(int code,Discount d){
        String ruleCode = Integer.toString(code);
        // Stores a new Discount built from d's type and amount, replacing any earlier result for
        // the same code.
        resultsByCode.put(ruleCode,Discounts.create(d.getType(),d.getAmount()));
    }

    Discount getResult(int code){
        String ruleCode = Integer.toString(code);
        Discount result = resultsByCode.get(ruleCode);
        // An unknown code yields a NONE discount of zero instead of null.
        if (result == null)
            result = Discounts.create(DiscountType2.NONE,AmountFactory.ZERO);
        return result;
    }

    void addAmount(long code,int idx,ProductRef2 key,Amount value){
        // findRule returns only the first rule with this index, so later rules that share the
        // index are not updated here; an unknown index is ignored.
        PromotionRule rule = findRule(idx);
        if (rule != null)
            rule.addPoints(code,value);
    }

    void addValue(long code,int idx,Amount value){
        PromotionRule rule = findRule(idx);
        // Overwrites the point entry for this code instead of adding to it.
        if (rule != null)
            rule.setPoints(code,value);
    }

    // spreads the amount over the matching rules until it is used up
    void distribute(long code,int ptype,ProductRef2 key,Amount total){
        // Each rule whose key equals key takes the smaller of its remaining capacity and what is
        // left. Amount 50 over matching rules with capacities 30 and 40 gives 30 to the first and
        // 20 to the second. Any amount still left when the list ends is not recorded anywhere.
        Amount a = total;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            try{
                // A RecordException from compareTo skips that rule without ending the loop.
                if (rule.ruleKey.compareTo(key) == 0){
                    Amount d = rule.getTotal();
                    if (d.compareTo(a) >= 0){
                        rule.addDiscount(ptype,code,a);
                        a = AmountFactory.ZERO;
                    }else{
                        rule.addDiscount(ptype,code,d);
                        a = a.subtract(d);
                    }
                }
            }catch(RecordException e){
            }
            // Stops once the amount is used up, so later matching rules are left untouched.
            if (a.isZero())
                break;
        }
    }

    void setValue(long code,int idx,Amount value){
        PromotionRule rule = findRule(idx);
        if (rule != null)
            rule.setDiscount(idx,code,value);
    }

    /**
     * Fills rules the same way as distribute, but a rule matches when its key string is a key of
     * rules_only; any Throwable skips that rule.
     */
    void distributeToMatching(long code,int ruleType,HashMap<String,String> rules_only,Amount total){
        Amount a = total;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            try{
                if (rules_only.containsKey(rule.ruleKey.asString())){
                    Amount d = rule.getTotal();
                    if (d.compareTo(a) >= 0){
                        rule.addDiscount(ruleType,code,a);
                        a = AmountFactory.ZERO;
                    }else{
                        rule.addDiscount(ruleType,code,d);
                        a = a.subtract(d);
                    }
                }
            }catch(Throwable t){
            }
            if (a.isZero())
                break;
        }
    }

    /**
     * Sums the remaining capacity of every rule whose key equals key; a comparison failure is
     * printed and that rule is skipped.
     */
    Amount totalFor(ProductRef2 key){
        Amount result = AmountFactory.ZERO;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            try{
                if (rule.ruleKey.compareTo(key) == 0)
                    result = result.add(rule.getTotal());
            }catch(RecordException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Adds getTotal, the remaining capacity, of every rule with this index.
     */
    Amount sumPoints(int index){
        Amount total = AmountFactory.ZERO;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            if (rule.index == index)
                total = total.add(rule.getTotal());
        }
        return total;
    }

    Amount sumDiscounts(int index){
        Amount total = AmountFactory.ZERO;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            if (rule.index == index)
                total = total.add(rule.sumDiscounts());
        }
        return total;
    }

    /**
     * Adds the recorded point portions of the rules whose key the LoyaltyRule contains.
     */
    Amount sumPointsFor(LoyaltyRule codes){
        Amount total = AmountFactory.ZERO;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            if (codes.contains(rule.ruleKey))
                total = total.add(rule.sumPoints());
        }
        return total;
    }

    Amount sumDiscountsFor(LoyaltyRule codes){
        Amount total = AmountFactory.ZERO;
        for(int i = 0;i < rules.size();i++){
            PromotionRule rule = rules.get(i);
            if (codes.contains(rule.ruleKey))
                total = total.add(rule.sumDiscounts());
        }
        return total;
    }

    Amount getValue(long ruleType,ProductRef2 key){
        // Keys combine the type and the key string, so type 3 with key "A1" gives "3:A1"; a
        // missing entry reads as zero.
        String ckey = Long.toString(ruleType) + ":" + key.asString();
        Amount x = valuesByKey.get(ckey);
        if (x == null)
            x = AmountFactory.ZERO;
        return x;
    }

    void accumulate(long ruleType,ProductRef2 key,Amount value){
        String ckey = Long.toString(ruleType) + ":" + key.asString();
        // Reading through getValue treats a missing entry as zero before adding.
        Amount sum = getValue(ruleType,key);
        sum = sum.add(value);
        valuesByKey.put(ckey,sum);
    }

    void clear(){
        rules.clear();
        valuesByKey.clear();
        resultsByCode.clear();
        flags.clear();
        total = AmountFactory.ZERO;
    }

    /**
     * Linear search that returns the first rule with this index, or null.
     */
    private PromotionRule findRule(int index){
        PromotionRule result = null;
        for(int i = 0;i < rules.size();i++){
            if (rules.get(i).index == index){
                result = rules.get(i);
                break;
            }
        }
        return result;
    }

    void markFlag(long ruleType){
        // Marks a type as flagged; repeated calls change nothing further.
        flags.put(Long.toString(ruleType),"");
    }

    boolean isFlagged(long ruleType){
        if (flags.containsKey(Long.toString(ruleType)))
            return true;
        return false;
    }
}
