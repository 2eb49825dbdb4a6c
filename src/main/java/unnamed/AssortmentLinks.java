/*
 * Lookups from a product id to all of its linked ids, or to a single one.
 */
package unnamed;

// Links between assortments.
public interface AssortmentLinks {

    ProductRef2[] getLinkedIds(ProductRef2 prodId) throws AssortmentLookupException;

    ProductRef2 getLinkedId(ProductRef2 prodId) throws AssortmentLookupException;
}
