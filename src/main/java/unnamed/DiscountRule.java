/*
 * Only the taken amount can change after creation; the form and the maximum have no setters.
 */
package unnamed;

// One payment of an invoice: its payment form, the amount taken and the most it may take.
public interface DiscountRule {

    PaymentForm getForm();

    Amount getAmount();

    Amount getMaxAmount();

    void setAmount(Amount amount);
}
