/*
 * Holds the name, code and price taken from a ProductData when CodeLookup.findItem finds a
 * product, and serves the code and price through ItemResult.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ItemResult;
import unnamed.ProductData;

class ItemMatch implements ItemResult {

    private String name = null;
    private String code = null;
    private Amount price = null;
    
    /**
     * new String gives this match its own string objects rather than those held by the product;
     * the price goes through AmountFactory.copyOf.
     */
    ItemMatch( ProductData product ) {
        super();
        name = new String( product.getName() );
        code = new String( product.getCode() );
        price = AmountFactory.copyOf( product.getPrice() );
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public Amount getPrice() {
        return price;
    }
}
