/*
 * The stored record is a new empty DataMap handed to the parent at construction, and it is filled
 * in two ways. setCustomerNrNumbers writes its field at once, while complete() writes everything
 * else from the fields set before it is called. So lines, parties and invoice info must be set
 * before complete(); changes made later reach the record only when complete() runs again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A refund invoice (correction) to the invoice of a returned sale: its lines, buyer and payer; complete() writes them into the record that is stored.
public class RefundDocument extends PrintableDocumentHandle {

    private final DataRequest kind;
    private final RefundableSale sale;
    private final ProductRef2 invoiceRef;
    /**
     * Lines keep the order in which they were added, and complete() and the totals follow that
     * order.
     */
    private final List<RefundLine> lines = new ArrayList<RefundLine>();
    private DataRecord saleInfo;
    private DataRecord invoiceInfo;
    private InvoiceParty buyer;
    private InvoiceParty payer;
    /**
     * Starts empty, so a document that is never given customer numbers still stores "".
     */
    private String customerNrNumbers = "";

    public RefundDocument(DataRequest kind, RefundableSale sale, ProductRef2 invoiceRef) {
        super(new DataMap());
        this.kind = kind;
        this.sale = sale;
        this.invoiceRef = invoiceRef;
    }

    public DataRequest getKind() {
        return kind;
    }

    public RefundableSale getSale() {
        return sale;
    }

    public ProductRef2 getInvoiceRef() {
        return invoiceRef;
    }

    public DataRecord getSaleInfo() {
        return saleInfo;
    }

    public void setSaleInfo(DataRecord saleInfo) {
        this.saleInfo = saleInfo;
    }

    public DataRecord getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(DataRecord invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public void addLine(RefundLine line) {
        lines.add(line);
    }

    public List<RefundLine> getLines() {
        return lines;
    }

    public InvoiceParty getBuyer() {
        return buyer;
    }

    public void setBuyer(InvoiceParty buyer) {
        this.buyer = buyer;
    }

    public InvoiceParty getPayer() {
        return payer;
    }

    public void setPayer(InvoiceParty payer) {
        this.payer = payer;
    }

    public String getCustomerNrNumbers() {
        return customerNrNumbers;
    }

    // the customer's own numbers (comma-separated) found on the sale's lines
    public void setCustomerNrNumbers(String customerNrNumbers) {
        this.customerNrNumbers = customerNrNumbers;
        ((DataMap) getRecord()).put("CustomerNrNumbers", customerNrNumbers);
    }

    // refunded gross value (the lines' cash value) by VAT symbol, in the order the symbols first occur
    public Map<String, Amount> getTotals() {
        Map<String, Amount> totals = new LinkedHashMap<String, Amount>();
        // Lines with A 10.00, B 5.00 and A 2.50 give {A=12.50, B=5.00}, with A first because it
        // occurred first.
        for (RefundLine line : lines) {
            Amount sum = totals.get(line.getTaxSymbol());
            totals.put(line.getTaxSymbol(), sum == null ? line.getCashValue() : sum.add(line.getCashValue()));
        }
        return totals;
    }

    public Amount getTotal() {
        // Sums every line's cash value starting from zero, so a document with no lines totals
        // zero: 10.00 + 5.00 + 2.50 gives 17.50.
        Amount total = AmountFactory.ZERO;
        for (RefundLine line : lines) {
            total = total.add(line.getCashValue());
        }
        return total;
    }

    // writes kind, invoice, parties, lines and total into the record to be stored
    public void complete() {
        DataMap record = (DataMap) getRecord();
        record.put("DocumentKind", kind.name());
        record.put("InvoiceId", invoiceRef);
        // The customer and payer ids are written only when those parties are set; a missing party
        // leaves its field unwritten.
        if (buyer != null) {
            record.put("CustomerId", buyer.getId());
        }
        if (payer != null) {
            record.put("TaxPayerId", payer.getId());
        }
        // A fresh list is built from the current lines on each call.
        DataList items = new DataList(ValueType.STRUCT);
        for (RefundLine line : lines) {
            items.add(line.toRecord());
        }
        record.put("DocItems", items);
        record.put("TotalBrutto", getTotal().toBigDecimal());
        record.put("CustomerNrNumbers", customerNrNumbers);
        // the same refund invoice as the document writers read it: new, issued now, for the sale's receipt and its invoice
        Amount net = AmountFactory.ZERO;
        for (RefundLine line : lines) {
            // The net total is summed from the lines' own net values, not derived from the gross
            // total.
            net = net.add(line.getNetValue());
        }
        // The receipt id comes from the sale record's DocId and is written twice: as the single
        // BaseReceipt entry and as ReceiptId.
        ProductRef2 receipt = sale.getRecord().getRef("DocId");
        DataMap base = new DataMap();
        base.put("ReceiptId", receipt);
        base.put("IsExternal", Boolean.FALSE);
        DataList baseReceipts = new DataList(ValueType.STRUCT);
        baseReceipts.add(base);
        record.put("DocId", IdentifierFactories.create().createNullIdentifier());
        record.put("TotalNetto", net.toBigDecimal());
        // The amount to pay equals the gross total written above, and TotalDiscount is zero, so
        // the full gross value is paid back.
        record.put("TotalToPay", getTotal().toBigDecimal());
        record.put("TotalDiscount", java.math.BigDecimal.ZERO);
        record.put("DateOfIssue", new java.util.Date());
        record.put("DateOfSale", new java.util.Date());
        record.put("DateTime", new java.util.Date());
        record.put("BaseReceipt", baseReceipts);
        // paid back as the invoice was paid
        record.put("PaymentFormType", invoiceInfo != null && invoiceInfo.hasValue("PaymentFormType") ? invoiceInfo.getInteger("PaymentFormType") : Integer.valueOf(0));
        record.put("ReceiptId", receipt);
        record.put("BaseInvoiceId", invoiceRef);
        // the back office's description of the refund (text 17): the program asks for no reason, so it stays empty
        record.put("Reason", "");
        // Empty currency and deleted-line lists are written so that those fields are present
        // rather than missing.
        record.put("CurrencyInfo", new DataList(ValueType.STRUCT));
        record.put("DeletedDocItems", new DataList(ValueType.STRUCT));
    }
}
