/*
 * Saving goes in two steps: take getRecord for the save, then pass the saved result to
 * applySaveResult so the form picks up its id.
 */
package unnamed;

// A payment form (cash, card, voucher …) as the cash desk uses it.
public interface PaymentForm {

    ProductRef2 getId();

    Printer getType();

    // The form as a PaymentForm record for saving.
    DataRecord getRecord() throws RecordException;

    // Takes over the id and fields returned by the save.
    void applySaveResult(DataRecord saved) throws RecordException;
}
