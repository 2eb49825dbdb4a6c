/*
 * Holds the customer id and card value found by CodeLookup.findCustomer, set once in the
 * constructor; either value may be null if it was passed in as null.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.Amount;
import unnamed.CustomerResult;

class CustomerMatch implements CustomerResult {

    private String customerId = null;
    private Amount value = null;

    CustomerMatch( String customerId, Amount value ) {
        super();
        this.customerId = customerId;
        this.value = value;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public Amount getCardValue() {
        return value;
    }

}
