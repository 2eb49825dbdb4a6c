/*
 * Holds the cashier as plain mutable state: it is null until setCashier is called, and nothing
 * checks what is set.
 */
package unnamed;

// What every editable sale document has: the cashier who makes it.
public abstract class DocumentBase {

    private Cashier cashier;

    public Cashier getCashier() {
        return cashier;
    }

    public void setCashier(Cashier cashier) {
        this.cashier = cashier;
    }
}
