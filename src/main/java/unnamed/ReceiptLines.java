/*
 * Every per-line method takes a position from 0 to getCount()-1 and may throw RuleException. Most
 * of them only read a line. setDiscount and setQuantity change a single line. getTotal and
 * applyValueDiscount take no position and work on the receipt as a whole, so a value discount is
 * not tied to one line the way setDiscount is.
 */
package unnamed;

/**
 * The lines of a receipt as the loyalty rules read and reprice them, by position 0..getCount()-1.
 * Under the names the rules use: getValue is the line's quantity, getQuantity its gross value,
 * setQuantity sets its unit price, getLineTotal is its receipt-level discount rate and getStatus 0
 * marks a line priced at the alternative rate.
 */
public interface ReceiptLines {

    int getCount();

    boolean isSkipped(int index) throws RuleException;

    ProductRef2 getProduct(int index) throws RuleException;

    String getLineId(int index) throws RuleException;

    Amount getValue(int index) throws RuleException;

    Amount getQuantity(int index) throws RuleException;

    Amount getBasePrice(int index) throws RuleException;

    Amount getNetValue(int index) throws RuleException;

    Amount getLineTotal(int index) throws RuleException;

    int getStatus(int index) throws RuleException;

    boolean isEligible(int index) throws RuleException;

    boolean isEligibleForRules(int index) throws RuleException;

    Discount getDiscount(int index) throws RuleException;

    void setDiscount(int index, Discount discount) throws RuleException;

    void setQuantity(int index, Amount price) throws RuleException;

    Amount getTotal() throws RuleException;

    void applyValueDiscount(Amount value) throws RuleException;
}
