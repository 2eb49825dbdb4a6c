/*
 * Two change notifications for a receipt, each with the receipt reference, the new value and the
 * event data; pointsChanged also passes the receipt total.
 */
package pl.com.galnolix.cashierevents;

import unnamed.Amount;
import unnamed.ProductRef2;

/** Notifications sent to the cashier's listeners when the customer of a receipt changes. */
public interface CashierEvents {

    void customerCardChanged(ProductRef2 receiptId, String cardNumber, CashierEventData data);

    void pointsChanged(ProductRef2 receiptId, Amount points, Amount receiptTotal, CashierEventData data);
}
