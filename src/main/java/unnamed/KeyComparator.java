package unnamed;

import java.util.Comparator;

// Comparator for lots according to their keys

class KeyComparator implements Comparator {

   final KeyOwner owner;

   // Constructor
   KeyComparator(KeyOwner owner) {
      this.owner = owner;
   }

   // Compare lots according to their keys
   public int compareByKey(Lot lot1, Lot lot2) {
      // Order follows the keys' natural ordering. A null key on lot1 throws NullPointerException.
      return lot1.getKey().compareTo(lot2.getKey());
   }

   @Override
   public int compare(Object o1, Object o2) {
      // Arguments that are not Lot objects throw ClassCastException.
      return compareByKey((Lot) o1, (Lot) o2);
   }
}
