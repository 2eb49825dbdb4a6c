/*
 * Receipt view built once from a DataRecord. The constructor reads the required fields directly,
 * and reads each optional field only when the record has it and its value is non-null. The getters
 * replace missing optional values with a zero amount, an empty string or a shared null identifier.
 * getDocType translates the stored numeric type code into a DataRequest constant.
 */
package unnamed;

class ReceiptData implements ReceiptInfo {

    /**
     * Shared null identifier returned by getCustomerId when the record had no customer; all
     * receipts use the same instance.
     */
    private static ProductRef2 defaultKey = IdentifierFactories.create().createNullIdentifier();
    private int docCounter = 0;
    private ProductRef2 customerId = null;
    private DatePeriod lastUpdate = null;
    private DatePeriod creation = null;
    private Amount depositReturned = null;
    private Amount depositSold = null;
    private ProductRef2 posReceiptKey = null;
    private String docNr = null;
    private int printerNumber = 0;
    private ProductRef2 operatorId = null;
    private ProductRef2 receiptId = null;
    private Amount totalBrutto = null;
    private Amount totalNetto = null;
    private Amount totalToPay = null;
    private int type = 0;
    /**
     * Starts as an empty string and keeps that value when the record lacks the field.
     */
    private String refundInterpretation = "";
    boolean active;

    /**
     * PosId, ReceiptId, Type, LastUpdate, Creation and IsActive are read without presence checks;
     * the remaining fields are optional.
     */
    ReceiptData(DataRecord dataRecord, IdentifierFactory identifierFactory) {
        int posId = RecordUtils.toInt(dataRecord.getValue(ReceiptField.PosId.name()));
        int receiptId = RecordUtils.toInt(dataRecord.getValue(ReceiptField.ReceiptId.name()));
        // The composite key pairs the POS and receipt ids: POS 3 and receipt 120 give the int
        // array {3, 120}. getPosId returns this pair, not the POS id alone.
        posReceiptKey = identifierFactory.createIntArrayIdentifier(new int[]{posId, receiptId});
        this.receiptId = identifierFactory.createIntIdentifier(receiptId);
        Object operatorId = dataRecord.getValue(ReceiptField.OperatorId.name());
        // A null operator value becomes operator id 0 instead of being passed to
        // RecordUtils.toInt.
        this.operatorId = identifierFactory.createIntIdentifier(RecordUtils.toInt(operatorId != null ? operatorId : Integer.valueOf(0)));
        type = dataRecord.getInt(ReceiptField.Type.name());
        lastUpdate = DateUtils.fromDate(dataRecord.getDate(ReceiptField.LastUpdate.name()));
        creation = DateUtils.fromDate(dataRecord.getDate(ReceiptField.Creation.name()));
        // Any non-zero IsActive value counts as active: 2 gives true and 0 gives false.
        active = dataRecord.getInt(ReceiptField.IsActive.name()).intValue() != 0;
        String fieldName = ReceiptField.TotalToPay.name();
        // Each optional field is assigned only when the record has it and its value is non-null,
        // so absent fields keep the initial defaults set above (null, 0 or an empty string).
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            totalToPay = AmountFactory.of(dataRecord.getValue(ReceiptField.TotalToPay.name()));
        }
        fieldName = ReceiptField.CustomerId.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            customerId = identifierFactory.createIntIdentifier(RecordUtils.toInt(dataRecord.getValue(fieldName)));
        }
        fieldName = ReceiptField.DocCounter.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            docCounter = dataRecord.getInt(fieldName);
        }
        fieldName = ReceiptField.DocNr.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            docNr = dataRecord.getString(fieldName);
        }
        fieldName = ReceiptField.TotalBrutto.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            totalBrutto = AmountFactory.of(dataRecord.getValue(fieldName));
        }
        fieldName = ReceiptField.TotalNetto.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            totalNetto = AmountFactory.of(dataRecord.getValue(fieldName));
        }
        fieldName = ReceiptField.DepositSold.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            depositSold = AmountFactory.of(dataRecord.getValue(fieldName));
        }
        fieldName = ReceiptField.DepositReturned.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            depositReturned = AmountFactory.of(dataRecord.getValue(fieldName));
        }
        fieldName = ReceiptField.PrinterNumber.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            printerNumber = dataRecord.getInt(fieldName);
        }
        fieldName = ReceiptField.RefundInterpretation.name();
        if (dataRecord.hasField(fieldName) && dataRecord.getValue(fieldName) != null) {
            refundInterpretation = dataRecord.getString(fieldName);
        }
    }

    @Override
    public int getDocCounter() {
        return docCounter;
    }

    @Override
    public ProductRef2 getCustomerId() {
        // Falls back to the shared null identifier rather than returning null.
        return customerId != null ? customerId : defaultKey;
    }

    @Override
    public int getPrinterNumber() {
        return printerNumber;
    }

    @Override
    public Amount getDepositReturned() {
        // A missing amount reads as AmountFactory.ZERO, here and in the other amount getters.
        return depositReturned != null ? depositReturned : AmountFactory.ZERO;
    }

    @Override
    public Amount getDepositSold() {
        return depositSold != null ? depositSold : AmountFactory.ZERO;
    }

    @Override
    public ProductRef2 getPosId() {
        return posReceiptKey;
    }

    @Override
    public String getDocNr() {
        // An absent document number reads as an empty string.
        return docNr != null ? docNr : "";
    }

    @Override
    public ProductRef2 getOperatorId() {
        // Always set by the constructor, with id 0 when the record had no operator.
        return operatorId;
    }

    @Override
    public ProductRef2 getReceiptId() {
        return receiptId;
    }

    @Override
    public Amount getTotalBrutto() {
        return totalBrutto != null ? totalBrutto : AmountFactory.ZERO;
    }

    @Override
    public Amount getTotalNetto() {
        return totalNetto != null ? totalNetto : AmountFactory.ZERO;
    }

    @Override
    public Amount getTotalToPay() {
        return totalToPay != null ? totalToPay : AmountFactory.ZERO;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public DatePeriod getCreation() {
        // Unlike the amounts, the dates have no fallback and are returned as DateUtils produced
        // them.
        return creation;
    }

    @Override
    public DatePeriod getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public DataRequest getDocType() {
        // Maps the stored type code to its request kind: 31 gives INVOICE_VAT and 8 gives
        // RECEIPT_REFUND. A code without a case, such as 0 or 1015 from the receipt list filter,
        // gives NONE.
        switch(type) {
            case 1: return DataRequest.RECEIPT;
            case 2: return DataRequest.DELETED_RECEIPT;
            case 3: return DataRequest.PAY_IN;
            case 4: return DataRequest.PAY_OUT;
            case 5: return DataRequest.SHIFT_START;
            case 6: return DataRequest.SHIFT_CLOSE;
            case 7: return DataRequest.BILLS;
            case 8: return DataRequest.RECEIPT_REFUND;
            case 9: return DataRequest.INVOICE_FOR_CUSTUMER;
            case 10: return DataRequest.FORMULA;
            case 11: return DataRequest.FORMULA_CORRECTION;
            case 12: return DataRequest.RECEIPT_REFUND_INVOICE;
            case 31: return DataRequest.INVOICE_VAT;
        }
        return DataRequest.NONE;
    }

    @Override
    public String getRefundInterpretation() {
        return refundInterpretation;
    }
}
