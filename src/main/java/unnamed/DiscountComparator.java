/*
 * Orders receipt-line indexes by their value in the ReceiptLines ranking, highest value first, and
 * breaks ties by ascending index.
 */
package unnamed;

import java.util.Comparator;

class DiscountComparator implements Comparator {
    private ReceiptLines ranking;
    final LoyaltyDiscountRule owner;

    DiscountComparator(LoyaltyDiscountRule newOwner,ReceiptLines newRanking){
        owner = newOwner;
        ranking = newRanking;
    }

    public int compareItems(Integer a,Integer b){
        int result = 0;
        try{
            result = -1 * ranking.getValue(a.intValue()).compareTo(ranking.getValue(b.intValue()));
            if (result == 0)
                result = a.compareTo(b);
        }catch(Throwable t){
            t.printStackTrace();
        }
        return result;
    }

    @Override
    public int compare(Object x,Object y){
        // Both arguments must be Integer, or the cast throws ClassCastException before
        // compareItems runs.
        return compareItems((Integer)x,(Integer)y);
    }
}
