/*
 * Gives a line's source product and piece number, plus a description of a related item.
 */
package unnamed;

// Where a document line comes from: the product and the piece number of its source line.
public interface ItemPriceInfo {

    ProductRef2 getProductRef();

    int getPieceNumber();

    // Description of the related (type 16) item.
    String getRelatedInfo();
}
