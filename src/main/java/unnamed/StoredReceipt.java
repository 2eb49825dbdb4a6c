/*
 * Receipt view over a DataRecord: the id, types, status, number, date and total are read from its
 * columns on each call, and the number can also be written back. All line, party, customer,
 * source, fiscal and attribute members throw UnsupportedOperationException.
 */
package unnamed;

// A receipt read back from the Receipt table (ReceiptDbProxy.readReceipt): a view over its record.
// No caller edits or inspects the lines and customer of such a receipt; those members are not supported.
class StoredReceipt implements Receipt {

    private final DataRecord record;

    StoredReceipt(DataRecord record) {
        this.record = record;
    }

    @Override
    public Info getInfo() {
        // Returns a method reference to getRef, so the Info reads the id each time it is used
        // rather than copying it now.
        return this::getRef;
    }

    @Override
    public ProductRef2 getRef() {
        // a pcm72 receipt gives its id as DocId
        return record.getRef(record.hasValue("ReceiptId") ? "ReceiptId" : "DocId");
    }

    @Override
    public int getDocType() {
        return record.getInteger("Type");
    }

    @Override
    public int getSubType() {
        return record.getInteger("ExtType");
    }

    @Override
    public int getDocumentType() {
        // Returns the same Type column as getDocType, so the two always agree.
        return getDocType();
    }

    @Override
    public int getStatus() {
        return record.getInteger("State");
    }

    @Override
    public Object getAttribute(int code) {
        throw unsupported();
    }

    @Override
    public String getDocumentNumber() throws ReceiptAccessException {
        // A missing or null DocNr is an error rather than an empty number; the message says the
        // document number is missing.
        if (!record.hasValue("DocNr"))
            throw new ReceiptAccessException("Brak numeru dokumentu");
        return record.getString("DocNr");
    }

    @Override
    public String getReceiptDate() {
        return String.valueOf(record.getDate("OperationDate"));
    }

    @Override
    public void setReceiptNumber(String number) {
        // The only working writer: it puts DocNr into the wrapped record, so a later
        // getDocumentNumber returns this number, and the record from getSourceDocument shows it
        // too.
        record.put("DocNr", number);
    }

    @Override
    public Amount getTotal() {
        return record.getAmount("TotalToPay");
    }

    @Override
    public ReceiptLine[] getLines() {
        throw unsupported();
    }

    @Override
    public DataRecord getSourceDocument() {
        // Returns the wrapped record itself, so changes made through it show in this view.
        return record;
    }

    @Override
    public void setSource(ProductRef2 source) {
        throw unsupported();
    }

    @Override
    public void setFiscal(boolean fiscal) {
        throw unsupported();
    }

    @Override
    public InvoiceParty getInvoiceParty() {
        throw unsupported();
    }

    @Override
    public void setInvoiceParty(InvoiceParty party, boolean allowChange) {
        throw unsupported();
    }

    @Override
    public CustomerRecord getCustomerRecord() {
        throw unsupported();
    }

    @Override
    public void setPartyFromCard(boolean fromCard) {
        throw unsupported();
    }

    @Override
    public void setCustomerCard(Header card) {
        throw unsupported();
    }

    @Override
    public void setCustomerDigits(String digits) {
        throw unsupported();
    }

    @Override
    public void setCustomerNote(String note) {
        throw unsupported();
    }

    @Override
    public boolean hasCardDiscount() {
        throw unsupported();
    }

    @Override
    public void clearCustomer() {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        // The message marks the receipt as read-only.
        return new UnsupportedOperationException("Paragon tylko do odczytu");
    }
}
