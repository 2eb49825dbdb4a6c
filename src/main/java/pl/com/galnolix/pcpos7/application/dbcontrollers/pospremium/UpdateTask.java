/*
 * Polls for changes on its own thread. run waits one interval, then round asks the owning
 * controller for each data type's records changed since a stored time and passes them to the
 * controller's listeners. The stored time advances only when every type succeeded, so a failure
 * repeats the whole window in the next round. suspend and resume only skip rounds; the loop ends
 * when the owner reports paused or the thread is interrupted.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import unnamed.DataType;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.RecordCursor;
import unnamed.ShiftFilterParams;

/**
 * The controller's "Aktualizacja" thread: every refresh interval it hands the records changed since
 * the previous round to the controller's listeners, one data type after another, through the
 * controller's since-readers. Suspended rounds are skipped; it ends when the controller is closed.
 */
class UpdateTask implements Runnable {

    private final PosPremiumController owner;
    private final long intervalMs;
    /**
     * volatile because suspend and resume are called from other threads while run reads the flag.
     */
    private volatile boolean suspended = false;
    /**
     * Starts at construction time, so the first round reports only changes made after the task was
     * created.
     */
    private DatePeriod since = DateUtils.now();

    UpdateTask(PosPremiumController owner, int refreshIntervalSeconds, ShiftFilterParams payments) {
        this.owner = owner;
        // A setting of 0 or less becomes one second, and the multiply is done in long; for
        // example, 30 gives 30000 ms.
        this.intervalMs = Math.max(1, refreshIntervalSeconds) * 1000L;
    }

    void suspend() {
        suspended = true;
    }

    void resume() {
        suspended = false;
    }

    @Override
    public void run() {
        while (!owner.isPaused()) {
            // waits the interval in short steps, so that it ends soon after the controller is closed
            long start = System.currentTimeMillis();
            try {
                while (!owner.isPaused() && System.currentTimeMillis() < start + intervalMs) {
                    Thread.sleep(50L);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, without a final round.
                return;
            }
            // Checked again after the wait, because the owner may have paused or the task been
            // suspended during it.
            if (!suspended && !owner.isPaused()) {
                round();
            }
        }
    }

    // One round: the changes since the start of the previous round; a failed type is logged and the
    // next round reads it again from the same time.
    void round() {
        // Taken before any reading, so changes written while this round runs fall into the next
        // window instead of being skipped.
        DatePeriod start = DateUtils.now();
        boolean failed = false;
        for (DataType type : DataType.values()) {
            try {
                RecordCursor changed = read(type, since);
                if (changed != null) {
                    // Only the PRODUCT type passes true as the third argument.
                    owner.dispatchToListeners(changed, type, type == DataType.PRODUCT);
                }
            } catch (Exception e) {
                failed = true;
                owner.getLogger().log(Level.WARNING, "Aktualizacja danych typu " + type + " nie powiodła się", e);
            }
        }
        // After any failure all types are read again from the old time, so types that did succeed
        // are dispatched again for that window.
        if (!failed) {
            since = start;
        }
    }

    private RecordCursor read(DataType type, DatePeriod from) throws Exception {
        switch (type) {
            case BARCODE_FORMAT: return owner.getRegisterByKey(from);
            case CATEGORY: return owner.getCategoryByKey(from);
            case CURRENCY: return owner.findDocument(from);
            case CUSTOMER_CARD_FORMAT: return owner.findCardFormats(from);
            case DISCOUNT_LEVEL: return owner.findDiscountLevels(from);
            case CUSTOMER: return owner.findCustomersByDate(from);
            case OPERATOR: return owner.loadOperatorsFiltered(from);
            case PRODUCT_GROUP: return owner.loadProductGroupsFiltered(from);
            case PRODUCT: return owner.loadWarehouseItemsFiltered(from);
            case UNIT_NAME: return owner.loadUnitsAt(from);
            case VAT_RATE: return owner.loadVatRatesAt(from);
            case DOCUMENT: return owner.loadDocument(from);
            case RULE: return owner.readItemsSince(from);
            // A type with no reader yields null, which round skips.
            default: return null;
        }
    }
}
