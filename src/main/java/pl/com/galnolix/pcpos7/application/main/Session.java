/*
 * Holds per-session state shared by editors and prints: the open shift, the customer of the last
 * invoice, and the locked period of each station. Every field is volatile or a concurrent map, so
 * a value set on one thread is seen by readers on others without locking. createContext gives an
 * editor a view in which the last invoice customer is the only customer, at index 0.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.InvoiceParty;
import unnamed.ItemContext;
import unnamed.ProductRef2;
import unnamed.ReceiptStateException;
import unnamed.ShiftData;

// The signed-in session of the program: the shift the operator works on.
public class Session {

    private volatile ShiftData.Shift currentShift;

    // the open shift (its id and operator); null when none is open
    public ShiftData.Shift getCurrentShift() {
        return currentShift;
    }

    public void setCurrentShift(ShiftData.Shift shift) {
        this.currentShift = shift;
    }

    private volatile InvoiceParty lastCustomer;

    // the customer of the last invoice made in this session; null when none
    public InvoiceParty getLastCustomer() {
        return lastCustomer;
    }

    public void setLastCustomer(InvoiceParty customer) {
        this.lastCustomer = customer;
    }

    // A context for one editor: its customer row 0 is the session's last invoice customer.
    public ItemContext createContext() {
        return new ItemContext() {
            private boolean finished;

            public ProductRef2 getCustomerId(int index) throws ReceiptStateException {
                // Reads the field once into a local, so the null check and getId see the same
                // customer even if another thread replaces it in between.
                InvoiceParty last = lastCustomer;
                if (finished || index != 0 || last == null) {
                    throw new ReceiptStateException("Brak klienta nr " + index + " w sesji");
                }
                return last.getId();
            }

            public String getLicensePlate(int index) throws ReceiptStateException {
                // Called only for its checks, so a missing, non-zero-index or finished customer
                // makes this throw as well; otherwise the plate is always an empty string.
                getCustomerId(index);
                return "";
            }

            public void finish() {
                finished = true;
            }
        };
    }

    /**
     * Keyed by station id; setting a period again for the same station replaces the earlier one.
     */
    private final java.util.Map<Integer, unnamed.DatePeriod> lockedPeriods = new java.util.concurrent.ConcurrentHashMap<>();

    // the start of the period a station may no longer change documents in; null when none is set
    public unnamed.DatePeriod getLockedPeriod(int stationId) {
        return lockedPeriods.get(stationId);
    }

    public void setLockedPeriod(int stationId, unnamed.DatePeriod start) {
        lockedPeriods.put(stationId, start);
    }
}
