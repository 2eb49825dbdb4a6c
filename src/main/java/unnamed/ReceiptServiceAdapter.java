/*
 * Serves receipt entries from a DataService as a ReceiptEntrySource, forwarding each call.
 * ServiceException, or EntryLookupException for findEntry, is rewrapped as ReceiptException2 with
 * the original message and cause. The current date is read from the service's receipt settings on
 * each call.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

public class ReceiptServiceAdapter implements ReceiptEntrySource {

    private DataService service = null;

    @Override
    public void deleteEntry(final ProductRef2 prodId) throws ReceiptException2 {
        try {
            service.deleteReceiptEntry(prodId);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public ReceiptEntry[] getEntries() {
        return service.getReceiptEntries();
    }

    /**
     * Locked when either the service or the application-wide AppSettings flag says so; the global
     * flag can force a lock but never lift one.
     */
    @Override
    public boolean isEditLocked() {
        boolean res = service.isReceiptEditLocked();
        if (AppSettings.getInstance().isReceiptEditLocked()) {
            res = true;
        }

        return res;
    }

    @Override
    public void saveEntry(ReceiptEntry receipt) throws ReceiptException2 {
        try {
            service.saveReceiptEntry(receipt);
        } catch (ServiceException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    @Override
    public ReceiptEntry findEntry(final String code) throws ReceiptException2 {
        try {
            return service.findReceiptEntry(code);
        } catch (EntryLookupException ex) {
            throw new ReceiptException2(ex.getMessage(), ex);
        }
    }

    public ReceiptServiceAdapter(DataService service) {
        this.service = service;
    }

    @Override
    public DatePeriod getCurrentDate() {
        return service.getReceiptSettings().getCurrentDate();
    }

}
