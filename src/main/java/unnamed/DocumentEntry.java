/*
 * Holds one document item's product id, quantity and label, fixed by the constructor, together
 * with the SaleDocument it belongs to; the defaults assigned first are immediately overwritten by
 * the arguments.
 */
package unnamed;

class DocumentEntry implements DocumentItem {

   private ProductRef2 productId;
   private int quantity;
   private String label;
   final SaleDocument document;
   
   DocumentEntry(SaleDocument document, ProductRef2 productId, int quantity, String label) {
      this.document = document;
      this.productId = null;
      this.quantity = 1;
      this.label = "";
      this.productId = productId;
      this.quantity = quantity;
      this.label = label;
   }

   @Override
   public ProductRef2 getProductId() {
      return this.productId;
   }

   @Override
   public int getQuantity() {
      return this.quantity;
   }

   @Override
   public String getLabel() {
      return this.label;
   }
}
