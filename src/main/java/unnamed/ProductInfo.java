/*
 * A read-only view of a line's product: it declares getters only, with no setters and no default
 * methods.
 */
package unnamed;

/**
 * The product of a document line: its name, unit of measure and VAT rate.
 */
public interface ProductInfo {

    String getName();

    UnitOfMeasure getUnit();

    TaxRate getTaxRate();

    ProductRef2 getId();

    ProductType getProductType();
}
