/*
 * Orders Integer keys by the sort order the SaleDocument assigns to them, for use as a raw
 * Comparator.
 */
package unnamed;

import java.util.Comparator;

class IntegerValueComparator implements Comparator {
   final SaleDocument document;
   
   IntegerValueComparator(SaleDocument document) {
      this.document = document;
   }

   /**
    * Compares by the document's sort order, falling back to the values themselves.
    */ 
   public int compareValues(Integer paramInteger1, Integer paramInteger2) {
      try {
         Integer integer1 = this.document.getSortOrder(paramInteger1.intValue());
         Integer integer2 = this.document.getSortOrder(paramInteger2.intValue());
         if (integer1 == null)
            integer1 = paramInteger1;
         if (integer2 == null)
            integer2 = paramInteger2;
         // Example: keys mapped to orders 7 and 3 compare as 1; a key without an order uses its
         // own value, and any Throwable during the lookup makes the pair equal.
         if (integer1.intValue() > integer2.intValue())
            return 1;
         if (integer1.intValue() >= integer2.intValue())
            return 0;
         return -1;
      } catch (Throwable throwable) {
         return 0;
      } 
   }

   @Override
   public int compare(Object paramObject1, Object paramObject2) {
      return compareValues((Integer)paramObject1, (Integer)paramObject2);
   }
}
