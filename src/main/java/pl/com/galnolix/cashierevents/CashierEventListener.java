package pl.com.galnolix.cashierevents;

import unnamed.Amount;
import unnamed.ProductRef2;

// Told of what a cashier does that the event log records.
public interface CashierEventListener {

    // an invoice was made for a receipt (receiptId) of that gross value
    void invoiceCreated(ProductRef2 operatorId, int receiptId, String invoiceNumber, Amount grossValue);
}
