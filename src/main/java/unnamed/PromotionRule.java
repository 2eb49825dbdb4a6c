/*
 * Tracks one promotion line's point capacity and the portions already recorded against it, keyed
 * by code. totalPoints is the capacity, pointsByKey and discountsByKey record the amounts handed
 * out, and getTotal returns what is still left. PromotionState creates these rules and adds to
 * them as it spreads discounts.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;

class PromotionRule {
    ProductRef2 ruleKey;
    int index;
    Amount totalPoints;
    Amount totalDiscount;
    Amount reserve;
    HashMap<String,Amount> pointsByKey;
    HashMap<String,Amount> discountsByKey;
    final PromotionState owner;

    public PromotionRule(PromotionState newOwner,ProductRef2 key){
        owner = newOwner;
        ruleKey = null;
        index = -1;
        totalPoints = AmountFactory.ZERO;
        totalDiscount = AmountFactory.ZERO;
        reserve = AmountFactory.ZERO;
        pointsByKey = null;
        discountsByKey = null;
        ruleKey = key.copy();
        pointsByKey = new HashMap<String,Amount>();
        discountsByKey = new HashMap<String,Amount>();
    }

    /**
     * Remaining capacity is totalPoints minus everything in both maps. With totalPoints 100,
     * points 20 and discounts 30, the result is 50; it goes negative if more has been recorded
     * than the capacity.
     */
    public Amount getTotal(){
        Amount result = sumPoints();
        Amount sumDisc = sumDiscounts();
        result = result.add(sumDisc);
        result = totalPoints.subtract(result);
        return result;
    }

    /**
     * Null map values are skipped, and an empty map gives zero.
     */
    public Amount sumPoints(){
        Iterator keys = pointsByKey.keySet().iterator();
        Amount result = AmountFactory.ZERO;
        while(keys.hasNext()){
            String key = (String)keys.next();
            Amount value = pointsByKey.get(key);
            if (value != null)
                result = result.add(value);
        }
        return result;
    }

    public Amount sumDiscounts(){
        Iterator keys = discountsByKey.keySet().iterator();
        Amount result = AmountFactory.ZERO;
        while(keys.hasNext()){
            String key = (String)keys.next();
            Amount value = discountsByKey.get(key);
            if (value != null)
                result = result.add(value);
        }
        return result;
    }

    public void addDiscount(int ruleType,long code,Amount value){
        // Discount keys join rule type and code, so type 2 with code 15 gives "2:15", and the same
        // code under different types is tracked separately.
        String ckey = Integer.toString(ruleType) + ":" + Long.toString(code);
        Amount sum = discountsByKey.get(ckey);
        if (sum == null)
            sum = AmountFactory.ZERO;
        // Adds to any existing sum for this key, whereas setDiscount overwrites it.
        sum = sum.add(value);
        discountsByKey.put(ckey,sum);
    }

    public void setDiscount(int ruleType,long code,Amount value){
        String ckey = Integer.toString(ruleType) + ":" + Long.toString(code);
        discountsByKey.put(ckey,value);
    }

    public void addPoints(long code,Amount value){
        // Point keys use only the code, unlike discount keys.
        String ckey = Long.toString(code);
        Amount sum = pointsByKey.get(ckey);
        if (sum == null)
            sum = AmountFactory.ZERO;
        sum = sum.add(value);
        pointsByKey.put(ckey,sum);
    }

    public void setPoints(long code,Amount value){
        String ckey = Long.toString(code);
        pointsByKey.put(ckey,value);
    }
}
