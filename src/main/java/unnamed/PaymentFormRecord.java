/*
 * Keeps the row as a map, which serves the id and type lookups and is replaced by merging it with
 * each save result.
 */
package unnamed;

/**
 * A payment form over its PaymentForm row (PaymentFormId, Type, Name, ...). Type holds the payment
 * type code: the position in Printer (0 cash, as the cash-summing queries test, 1 card, 2 credit,
 * 3 money transfer).
 */
class PaymentFormRecord implements PaymentForm {

    private DataMap row;

    PaymentFormRecord(DataRecord row) {
        this.row = RecordUtils.toMap(row);
    }

    @Override
    public ProductRef2 getId() {
        return row.getRef("PaymentFormId");
    }

    @Override
    public Printer getType() {
        Integer code = row.getInteger("Type");
        // A missing Type, a negative code or one at or past the number of Printer constants gives
        // null rather than throwing.
        if (code == null || code < 0 || code >= Printer.values().length) {
            return null;
        }
        return Printer.values()[code];
    }

    @Override
    public DataRecord getRecord() throws RecordException {
        return RecordUtils.toMap(row);
    }

    @Override
    public void applySaveResult(DataRecord saved) throws RecordException {
        row = RecordUtils.merge(row, saved);
    }
}
