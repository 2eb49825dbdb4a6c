/*
 * Reads, finds, saves and removes a session's stored sale settings; the storing calls may throw
 * ReceiptException2.
 */
package unnamed;

// The stored sale settings of a session (implemented by main.SessionAdapter).
public interface SaleSettings {

    void remove(ProductRef2 id) throws ReceiptException2;

    SaleSetting[] getSettings();

    boolean isReadOnly();

    void save(SaleSetting setting) throws ReceiptException2;

    SaleSetting find(String s) throws ReceiptException2;

    DatePeriod getPeriod();
}
