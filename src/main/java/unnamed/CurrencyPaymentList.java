/*
 * Indexed read-only list exposing only size and get.
 */
package unnamed;

/**
 * The payments of a receipt grouped by currency, as DbLibDocument.updatePaymentMethod writes them.
 */
public interface CurrencyPaymentList {

    int size();

    CurrencyPayment get(int index);
}
