/*
 * Sorts SaleItems by their tax rates for use as a raw Comparator, keeping a reference to the
 * owning SaleContext.
 */
package unnamed;

import java.util.Comparator;

class ItemOrderComparator implements Comparator {
   final SaleContext owner;
   
   ItemOrderComparator(SaleContext owner) {
      this.owner = owner;
   }

   /**
    * Orders by tax rate descending; for equal rates, tax-free items come last.
    */ 
   public int compareItems(SaleItem item1, SaleItem item2) {
      int i = 0;

      if (item1.getTaxRates().getRate().compareTo(item2.getTaxRates().getRate()) < 0)
         i = -1;
      else if (item1.getTaxRates().getRate().compareTo(item2.getTaxRates().getRate()) > 0)
         i = 1;
      else if ((item1.getTaxRates().isTaxFree()) && (!item2.getTaxRates().isTaxFree()))
         i = -1;
      else if ((!item1.getTaxRates().isTaxFree()) && (item2.getTaxRates().isTaxFree())) {
         i = 1;
      }

      // Negating flips the ascending result: rates 23 and 8 give i = 1 and a return of -1, placing
      // the 23 item first.
      return -1 * i;
   }

   @Override
   public int compare(Object paramObject1, Object paramObject2) {
      return compareItems((SaleItem)paramObject1, (SaleItem)paramObject2);
   }
}
