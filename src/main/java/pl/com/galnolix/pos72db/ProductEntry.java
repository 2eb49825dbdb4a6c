/*
 * Holds a fixed snapshot of one product for a station-state document. All fields are set once in
 * the constructors and only read afterwards.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;

/**
 * A product of a station-state document: its id, external id, barcode, name and price.
 */
class ProductEntry {
    private final int productId;
    private final int externalId;
    private final String barcode;
    private final String name;
    private final Amount price;

    ProductEntry(int productId, int externalId, String barcode, String name, Amount price) {
        this.productId = productId;
        this.externalId = externalId;
        this.barcode = barcode;
        this.name = name;
        this.price = price;
    }

    /**
     * For entries without an external id or price: externalId becomes 0 and price becomes null, so
     * callers of getPrice must allow null.
     */
    ProductEntry(int productId, String barcode, String name) {
        this(productId, 0, barcode, name, null);
    }

    int getProductId() {
        return productId;
    }

    int getExternalId() {
        return externalId;
    }

    String getBarcode() {
        return barcode;
    }

    String getName() {
        return name;
    }

    Amount getPrice() {
        return price;
    }
}
