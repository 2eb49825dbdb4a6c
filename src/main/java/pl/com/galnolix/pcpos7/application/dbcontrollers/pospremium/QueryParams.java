/*
 * Holds the fields of a receipt found by its number or barcode. They are set directly by code in
 * this package and read through the owning controller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.FrozenReceiptEditor;
import unnamed.ProductRef2;

// A receipt found by its number or barcode: its id, barcode, document number, counter and filter.
class QueryParams implements FrozenReceiptEditor {

    /**
     * The controller the lookup belongs to, fixed at construction. The other fields start as null.
     */
    final PosPremiumController owner;
    ProductRef2 info;
    String name;
    String description;
    Integer count;
    String filter;

    QueryParams(PosPremiumController owner) {
        this.owner = owner;
    }
}
