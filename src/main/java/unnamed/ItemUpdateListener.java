/*
 * Declares a callback that receives an item with its old and new quantity.
 */
package unnamed;

// Item update listener
public interface ItemUpdateListener {

  void onItemUpdated(Item item, Amount oldQuantity, Amount newQuantity)
      throws Exception;
}
