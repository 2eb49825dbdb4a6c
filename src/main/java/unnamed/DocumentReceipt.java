/*
 * Presents a stored document record as a ReceiptModel without copying it. Every getter reads the
 * named field when called and falls back to 0, null or a zero amount when the field has no value,
 * so only a missing document number raises an error. getLines wraps each DocItems entry in the
 * inner Line class, which reads its own item record the same way. The source reference and fiscal
 * flag are kept in fields, and the source is read from the repository only when asked for. A new
 * number goes into the record itself. Customer getters report none and customer setters throw.
 */
package unnamed;

/**
 * A document read from the document store for a list window: a view over its record (DocId,
 * DocumentType, ExtType, State, DocNumber, OperationDate, TotalToPay), its lines (DocItems) and its
 * attributes (Descriptions by Type). Only the fiscal mark, the source document and the number can be
 * changed; its customer cannot.
 */
class DocumentReceipt implements ReceiptModel {

    private final DataRecord record;
    private final DocumentRepository repository;
    private ProductRef2 source;
    private boolean fiscal;

    DocumentReceipt(DataRecord record, DocumentRepository repository) {
        this.record = record;
        this.repository = repository;
    }

    @Override
    public Info getInfo() {
        // The Info calls getRef each time, so it follows the record's current DocId.
        return this::getRef;
    }

    @Override
    public ProductRef2 getRef() {
        return record.getRef("DocId");
    }

    @Override
    public int getDocType() {
        return intOf(record, "DocumentType", 0);
    }

    @Override
    public int getSubType() {
        return intOf(record, "ExtType", 0);
    }

    @Override
    public int getDocumentType() {
        // Both type getters read the same DocumentType field.
        return getDocType();
    }

    @Override
    public int getStatus() {
        return intOf(record, "State", 0);
    }

    // the text of the document's description of that type; null when it has none
    @Override
    public Object getAttribute(int code) {
        // Descriptions are searched in order and the first entry with the matching Type wins, even
        // when it has no text. An entry without a Type counts as -1.
        if (!record.hasValue("Descriptions")) {
            return null;
        }
        RecordList list = record.getList("Descriptions");
        for (int i = 0; i < list.size(); i++) {
            DataRecord d = (DataRecord) list.get(i);
            if (intOf(d, "Type", -1) == code) {
                return d.hasValue("Description") ? d.getString("Description") : null;
            }
        }
        return null;
    }

    @Override
    public String getDocumentNumber() throws ReceiptAccessException {
        // Unlike the other getters, a missing number raises an exception instead of giving null.
        if (!record.hasValue("DocNumber")) {
            throw new ReceiptAccessException("Brak numeru dokumentu");
        }
        return record.getString("DocNumber");
    }

    @Override
    public String getReceiptDate() {
        return record.hasValue("OperationDate") ? DateUtils.fromDate(record.getDate("OperationDate")).format() : null;
    }

    @Override
    public void setReceiptNumber(String number) {
        // Writes into the shared record, so later reads here and any other holder of the record
        // see the new number.
        record.put("DocNumber", number);
    }

    @Override
    public Amount getTotal() {
        // A missing total counts as zero, so a sum over documents stays numeric.
        return record.hasValue("TotalToPay") ? record.getAmount("TotalToPay") : AmountFactory.ZERO;
    }

    @Override
    public ReceiptLine[] getLines() {
        if (!record.hasValue("DocItems")) {
            return new ReceiptLine[0];
        }
        RecordList items = record.getList("DocItems");
        ReceiptLine[] lines = new ReceiptLine[items.size()];
        for (int i = 0; i < lines.length; i++) {
            // Each line gets its index so that it can number itself when the item has no Ordinal.
            lines[i] = new Line((DataRecord) items.get(i), i);
        }
        return lines;
    }

    // the document this one was made from (setSource), read from the store; null when none is set
    @Override
    public DataRecord getSourceDocument() {
        // Each call reads the store again; the found document is not cached.
        return source == null ? null : repository.findRecord(source, null);
    }

    @Override
    public void setSource(ProductRef2 source) {
        this.source = source;
    }

    @Override
    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }

    @Override
    public InvoiceParty getInvoiceParty() {
        // Customer getters report no customer, matching the setters that refuse changes.
        return null;
    }

    @Override
    public void setInvoiceParty(InvoiceParty party, boolean allowChange) {
        throw readOnly();
    }

    @Override
    public CustomerRecord getCustomerRecord() {
        return null;
    }

    @Override
    public void setPartyFromCard(boolean fromCard) {
        throw readOnly();
    }

    @Override
    public void setCustomerCard(Header card) {
        throw readOnly();
    }

    @Override
    public void setCustomerDigits(String digits) {
        throw readOnly();
    }

    @Override
    public void setCustomerNote(String note) {
        throw readOnly();
    }

    @Override
    public boolean hasCardDiscount() {
        return false;
    }

    @Override
    public void clearCustomer() {
        throw readOnly();
    }

    /**
     * One shared message is used for every refused customer change.
     */
    private static UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("Klienta dokumentu z listy nie można zmienić");
    }

    private static int intOf(DataRecord rec, String name, int missing) {
        // Example: a record without State gives status 0, and a description without Type gives -1.
        return rec.hasValue(name) ? rec.getInteger(name).intValue() : missing;
    }

    private static Amount amountOf(DataRecord rec, String name) {
        // Returns null for a missing field, unlike getTotal, which falls back to zero.
        return rec.hasValue(name) ? rec.getAmount(name) : null;
    }

    // one line of the document: ItemType, ProductId (for type 6 the linked document), Ordinal,
    // Quantity, the prices, VatRate, IsStorno and ExternalId of its record
    private static final class Line implements ReceiptLine {

        private final DataRecord rec;
        private final int index;

        Line(DataRecord rec, int index) {
            this.rec = rec;
            this.index = index;
        }

        @Override
        public int getType() {
            return intOf(rec, "ItemType", 0);
        }

        @Override
        public ProductRef2 getRef() {
            return rec.hasValue("ProductId") ? rec.getRef("ProductId") : null;
        }

        @Override
        public int getPosition() {
            // A stored Ordinal wins; otherwise the position is the 1-based index, so the third
            // item (index 2) gets 3.
            return intOf(rec, "Ordinal", index + 1);
        }

        @Override
        public ProductInfo getProduct() {
            return null;
        }

        @Override
        public TaxRate getTaxRate() {
            Amount rate = amountOf(rec, "VatRate");
            // The rate is wrapped in a TaxRate that returns it; a line without VatRate has no tax
            // rate.
            return rate == null ? null : () -> rate;
        }

        @Override
        public ItemQuantity getQuantity() {
            // A missing quantity counts as zero and is passed with no second value.
            return new ItemQuantity(rec.hasValue("Quantity") ? rec.getAmount("Quantity") : AmountFactory.ZERO, null);
        }

        @Override
        public Amount getUnitPrice() {
            return amountOf(rec, "Price");
        }

        @Override
        public Amount getBasePrice() {
            return amountOf(rec, "BasePrice");
        }

        @Override
        public Amount getFinalPrice() {
            return amountOf(rec, "DiscountedPrice");
        }

        @Override
        public Amount getValue() {
            return amountOf(rec, "TotalBrutto");
        }

        @Override
        public boolean isPriceLocked() {
            return false;
        }

        @Override
        public boolean isVoided() {
            // Only the value 1 marks a voided line; any other number or a missing field means not
            // voided.
            return intOf(rec, "IsStorno", 0) == 1;
        }

        @Override
        public boolean isDeposit() {
            return false;
        }

        @Override
        public boolean isPackageReturn() {
            // The same rule holds for IsReturn: only 1 marks a package return.
            return intOf(rec, "IsReturn", 0) == 1;
        }

        @Override
        public String getExternalId() {
            return rec.hasValue("ExternalId") ? rec.getString("ExternalId") : null;
        }
    }
}
