/*
 * A read-only view of a document line: product and codes, quantity at creation and now, stock
 * quantity, retail and purchase prices, values split into net, VAT and gross, the VAT rate, and
 * the line's original position.
 */
package unnamed;

/**
 * A line of a back-office (delivery or warehouse) document, as shown in its item list.
 */
public interface Item {

    ProductRef2 getId();

    ProductInfo getProduct();

    String getCode();

    String getBarcode();

    // quantity the document was created with, and the quantity now
    Amount getOriginalCount();

    Amount getProductCount();

    Amount getStockQuantity();

    Amount getPriceBrutto();

    Amount getPriceNettoPurchase();

    Amount getPurchaseNettoValue();

    Amount getPurchaseVatValue();

    Amount getPurchaseBruttoValue();

    Amount getRetailValue();

    Amount getBruttoValue();

    TaxRate getVat();

    // position of the line when the document was loaded
    int getOriginalIndex();
}
