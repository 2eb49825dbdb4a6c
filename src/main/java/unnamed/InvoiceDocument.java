/*
 * Collects receipts and invoice lines and derives every total from the lines at the moment it is
 * asked. The payer NIP, taken in digits only from the first receipt that has one, drives receipt
 * validation, the payer check and the document type. The discount is one invoice amount, split per
 * receipt for getBaseDiscount and spread across VAT rates in getGrossByRate, from which tax, gross
 * and net follow. toDataRecord flattens it all into one record whose keys serve several document
 * writers at once.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A VAT invoice to receipts: the receipts, its lines, payer and customer, dates, discount, payments and
// VAT totals; a stored one also keeps its invoice data and the header and footer texts it prints with.
public class InvoiceDocument extends DocumentBase {

    /**
     * Used in the VAT fraction rate / (100 + rate).
     */
    private static final Amount HUNDRED = AmountFactory.of(100);

    /**
     * Null for a new invoice; applySavedData replaces it.
     */
    private DataRecord invoiceInfo;
    private boolean copy;
    private String header;
    private String footer;

    private final List<ReceiptRecord> receipts = new ArrayList<ReceiptRecord>();
    private final List<ReceiptItem> lines = new ArrayList<ReceiptItem>();
    /**
     * Maps a receipt index to that receipt's own discount part. A later setDiscount for the same
     * index overwrites the entry, and insertion order is kept.
     */
    private final Map<Integer, Amount> receiptDiscounts = new LinkedHashMap<Integer, Amount>();
    private Amount discount = AmountFactory.ZERO;
    private InvoiceParty payer;
    private InvoiceParty customer;
    private CustomerRecord payerRecord;
    private CustomerRecord customerRecord;
    /**
     * Holds digits only and stays empty until a receipt with a NIP is added.
     */
    private String payerNip = "";
    private DatePeriod saleDate;
    private DatePeriod dueDate;
    private String note = "";
    private Amount paidAmount = AmountFactory.ZERO;
    /**
     * toDataRecord writes both its name and its ordinal.
     */
    private Printer paymentType = Printer.CASH;
    /**
     * Never null, because the setter swaps null for an empty array.
     */
    private DiscountRule[] payments = new DiscountRule[0];
    private boolean roundTotals = true;
    private String bankAccount = "";
    private String bankName = "";

    // a new, empty invoice
    public InvoiceDocument() {
        // A new invoice has no stored data, is not a copy, and has an empty header and footer.
        this(null, false, "", "");
    }

    // a stored invoice: its lines come from the DocItems list of the invoice data
    public InvoiceDocument(DataRecord invoiceInfo, boolean copy, String header, String footer) {
        this.invoiceInfo = invoiceInfo;
        this.copy = copy;
        this.header = header;
        this.footer = footer;
        // Only the lines are restored from the stored data, as plain ReceiptItems; receipts,
        // parties, discount and dates keep their defaults.
        if (invoiceInfo != null && invoiceInfo.hasValue("DocItems")) {
            RecordList rows = invoiceInfo.getList("DocItems");
            for (int i = 0; i < rows.size(); i++) {
                lines.add(new ReceiptItem((DataRecord) rows.get(i)));
            }
        }
    }

    public DataRecord getInvoiceInfo() {
        return invoiceInfo;
    }

    // takes over what saving returned (the number and ids given by the database)
    public void applySavedData(DataRecord saved) {
        this.invoiceInfo = saved;
    }

    // receipts

    // Duplicate: the receipt is on the invoice already; InvalidNip: its NIP differs from the invoice's
    public ValidationResult validateReceipt(ReceiptRecord receipt) {
        for (ReceiptRecord r : receipts) {
            // A duplicate needs both the same receipt id and the same document ref; two nulls
            // count as the same ref.
            if (r.getReceiptId() == receipt.getReceiptId() && sameRef(r.getDocumentId(), receipt.getDocumentId())) {
                return ValidationResult.Duplicate;
            }
        }
        String nip = digits(receipt.getNip());
        // NIPs are compared as digits only, so "123-456-78-90" matches "1234567890". A receipt
        // without a NIP, or an invoice that has none yet, always passes.
        if (!payerNip.isEmpty() && !nip.isEmpty() && !nip.equals(payerNip)) {
            return ValidationResult.InvalidNip;
        }
        return ValidationResult.Ok;
    }

    private static boolean sameRef(ProductRef2 a, ProductRef2 b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    // the first receipt with a NIP gives the invoice its payer NIP
    public void addReceipt(ReceiptRecord receipt) {
        // Does no checking itself, so validateReceipt must be called first to keep out duplicates
        // and receipts with another NIP.
        receipts.add(receipt);
        // A receipt without a NIP leaves payerNip empty, so a later receipt can still set it:
        // receipts "" and then "PL 1234567890" give "1234567890".
        if (payerNip.isEmpty()) {
            payerNip = digits(receipt.getNip());
        }
    }

    public int getReceiptCount() {
        return receipts.size();
    }

    public ReceiptRecord getReceipt(int index) throws ReceiptAccessException {
        // A bad index becomes a ReceiptAccessException rather than an IndexOutOfBoundsException.
        if (index < 0 || index >= receipts.size()) {
            throw new ReceiptAccessException("Brak paragonu nr " + index + " na fakturze");
        }
        return receipts.get(index);
    }

    // lines

    public InvoiceLine createLine(int receiptIndex) {
        // The line is not added yet; it remembers its receipt index for getReceiptValue.
        return new InvoiceLine(receiptIndex);
    }

    public void addLine(ReceiptItem line) {
        lines.add(line);
    }

    public void removeLine(int index) {
        // There is no bounds check and no change to the discount; a bad index throws
        // IndexOutOfBoundsException.
        lines.remove(index);
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getItemCount() {
        return lines.size();
    }

    public ReceiptItem getItem(int index) {
        // Unlike item, this does no bounds check of its own.
        return lines.get(index);
    }

    public ProductRef2 getItemKey(int index) throws ReceiptAccessException {
        return item(index).getProductId();
    }

    public Amount getItemValue(int index) throws ReceiptAccessException {
        return item(index).getValue();
    }

    private ReceiptItem item(int index) throws ReceiptAccessException {
        if (index < 0 || index >= lines.size()) {
            throw new ReceiptAccessException("Brak pozycji nr " + index + " na fakturze");
        }
        return lines.get(index);
    }

    public boolean hasProducts() {
        return !lines.isEmpty();
    }

    // the gross value of the lines taken from that receipt
    public Amount getReceiptValue(int receiptIndex) {
        Amount sum = AmountFactory.ZERO;
        for (ReceiptItem line : lines) {
            // Only InvoiceLine instances carry a receipt index, so lines loaded from stored data
            // never count here.
            if (line instanceof InvoiceLine && ((InvoiceLine) line).getReceiptIndex() == receiptIndex) {
                sum = sum.add(line.getValue());
            }
        }
        return sum;
    }

    // the single VAT rate of all lines; null when the lines have different rates or there are none
    public TaxRate getTaxRate() {
        TaxRate found = null;
        for (ReceiptItem line : lines) {
            // Lines without a rate are ignored, so one rated line among unrated ones still yields
            // its rate.
            if (line.getTaxRate() == null) {
                continue;
            }
            if (found != null && found.getRate().compareTo(line.getTaxRate().getRate()) != 0) {
                return null;
            }
            found = line.getTaxRate();
        }
        return found;
    }

    // discount

    // total: the whole invoice discount; receiptPart: the part of it that is the receipt's own discount
    public void setDiscount(Amount total, Amount receiptPart, DiscountType3 type, int receiptIndex) {
        // total replaces the whole discount, and receiptPart is stored under receiptIndex.
        this.discount = total;
        receiptDiscounts.put(Integer.valueOf(receiptIndex), receiptPart);
    }

    public Amount getDiscount() {
        return discount;
    }

    // the discount given on the invoice itself, beyond the receipts' own discounts
    public Amount getBaseDiscount() {
        Amount base = discount;
        // For example, a discount of 10 with receipt parts 3 and 2 leaves a base of 5; with no
        // parts, the base is the whole discount.
        for (Amount part : receiptDiscounts.values()) {
            base = base.subtract(part);
        }
        return base;
    }

    // totals

    // gross value after the discount by VAT rate (in percent; -1 for lines without a rate), the
    // discount spread over the rates in proportion to their value
    public Map<Amount, Amount> getGrossByRate() {
        Map<Amount, Amount> gross = new LinkedHashMap<Amount, Amount>();
        Amount sum = AmountFactory.ZERO;
        for (ReceiptItem line : lines) {
            // Lines without a rate share the key -1.
            Amount rate = line.getTaxRate() == null ? AmountFactory.of(-1) : line.getTaxRate().getRate();
            Amount before = gross.get(rate);
            gross.put(rate, before == null ? line.getValue() : before.add(line.getValue()));
            sum = sum.add(line.getValue());
        }
        // Each rate loses discount * its value / sum, to 4 places. Values of 100 at 23 and 50 at 8
        // with a discount of 15 give 100 - 10 = 90 and 50 - 5 = 45. A zero sum skips this step and
        // so avoids division by zero.
        if (discount.isNonZero() && sum.isNonZero()) {
            for (Map.Entry<Amount, Amount> e : gross.entrySet()) {
                e.setValue(e.getValue().subtract(discount.multiply(e.getValue()).divide(sum, 4)));
            }
        }
        return gross;
    }

    // VAT by rate: gross * rate / (100 + rate), rounded to grosze when totals are rounded
    public Map<Amount, Amount> getTaxByRate() {
        Map<Amount, Amount> tax = new LinkedHashMap<Amount, Amount>();
        for (Map.Entry<Amount, Amount> e : getGrossByRate().entrySet()) {
            Amount rate = e.getKey();
            // Rates of zero or below, including -1, carry no VAT; a gross of 123 at rate 23 gives
            // 123 * 23 / 123 = 23.
            Amount vat = rate.isPositive() ? e.getValue().multiply(rate).divide(HUNDRED.add(rate), 4) : AmountFactory.ZERO;
            // Each rate is rounded before summing, so getTotalTax is the sum of the rounded rate
            // amounts.
            tax.put(rate, roundTotals ? vat.setScale(2) : vat);
        }
        return tax;
    }

    public Amount getTotalGross() {
        Amount sum = AmountFactory.ZERO;
        for (Amount gross : getGrossByRate().values()) {
            sum = sum.add(gross);
        }
        // Gross is rounded once after summing, unlike tax.
        return roundTotals ? sum.setScale(2) : sum;
    }

    public Amount getTotalTax() {
        Amount sum = AmountFactory.ZERO;
        for (Amount vat : getTaxByRate().values()) {
            sum = sum.add(vat);
        }
        return sum;
    }

    public Amount getTotalNet() {
        // Net is the remainder, so it absorbs any rounding difference between gross and tax.
        return getTotalGross().subtract(getTotalTax());
    }

    // the totals are computed from the lines when asked; this only checks that the discount fits
    public void recalculate() {
        Amount sum = AmountFactory.ZERO;
        for (ReceiptItem line : lines) {
            sum = sum.add(line.getValue());
        }
        // Caps the discount at the line total when that total is positive, so a discount of 200 on
        // lines worth 150 becomes 150; receiptDiscounts are left as they were.
        if (discount.compareTo(sum) > 0 && sum.isPositive()) {
            discount = sum;
        }
    }

    public void setRoundTotals(boolean roundTotals) {
        this.roundTotals = roundTotals;
    }

    // parties

    public InvoiceParty getPayer() {
        return payer;
    }

    public void setPayer(InvoiceParty payer) {
        this.payer = payer;
        // The payer's record is rebuilt on every call.
        this.payerRecord = CustomerRecordFactory.create(payer, null);
    }

    public InvoiceParty getCustomer() {
        return customer;
    }

    // updateRecord: also rebuild the printed data of the customer (else it is made only the first time)
    public void setCustomer(InvoiceParty customer, boolean updateRecord) throws InvoiceException {
        if (customer == null) {
            // Throws before any field changes, so the old customer stays.
            throw new InvoiceException(InvoiceErrorCode.INVOICE_CUSTOMER_MUST_BE_SET);
        }
        this.customer = customer;
        if (updateRecord || customerRecord == null) {
            customerRecord = CustomerRecordFactory.create(customer, null);
        }
    }

    public CustomerRecord getPayerRecord() {
        return payerRecord;
    }

    public CustomerRecord getCustomerRecord() {
        return customerRecord;
    }

    public String getCustomerNip() {
        // Returns the raw tax id, not reduced to digits like payerNip.
        return customer == null || customer.getTaxId() == null ? "" : customer.getTaxId();
    }

    // the NIP given on the receipts ("" when none)
    public String getPayerNip() {
        return payerNip;
    }

    // Ok when the party's NIP is the one given on the receipts
    public ValidationResult checkPayerNip(InvoiceParty party) {
        // Fails for a null party too; when no receipt gave a NIP, only a party whose tax id holds
        // no digits passes.
        if (party == null || !digits(party.getTaxId()).equals(payerNip)) {
            return ValidationResult.InvalidNip;
        }
        return ValidationResult.Ok;
    }

    // an invoice to a receipt with NIP when the receipts gave one, else one for a private person
    public DocumentTypeCode getDocumentType() {
        return payerNip.isEmpty() ? DocumentTypeCode.rrkDlaOsobyFizycznej : DocumentTypeCode.rrkFakturaDoParagonuZNIP;
    }

    private static String digits(String nip) {
        // Strips every non-digit character; null gives "".
        return nip == null ? "" : nip.replaceAll("[^0-9]", "");
    }

    // dates, note, payment

    public DatePeriod getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(DatePeriod saleDate) {
        this.saleDate = saleDate;
    }

    public DatePeriod getDueDate() {
        return dueDate;
    }

    public void setDueDate(DatePeriod dueDate) {
        this.dueDate = dueDate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }

    public Amount getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Amount paidAmount) {
        this.paidAmount = paidAmount;
    }

    public Printer getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Printer paymentType) {
        this.paymentType = paymentType;
    }

    public DiscountRule[] getPayments() {
        return payments;
    }

    public void setPayments(DiscountRule[] payments) {
        this.payments = payments == null ? new DiscountRule[0] : payments;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankData(String bankAccount, String bankName) {
        this.bankAccount = bankAccount == null ? "" : bankAccount;
        this.bankName = bankName == null ? "" : bankName;
    }

    public boolean isCopy() {
        return copy;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    // the invoice as the record that is saved
    public DataRecord toDataRecord() {
        DataMap record = new DataMap();
        // Writes parties, dates and payment data under this writer's keys, with null where a party
        // or date is not set.
        record.put("CustomerId", customer == null ? null : customer.getId());
        record.put("TaxPayerId", payer == null ? null : payer.getId());
        record.put("PayerNip", payerNip);
        // Takes the code from getDocumentType, so it follows payerNip.
        record.put("DocumentType", Integer.valueOf(getDocumentType().getCode()));
        record.put("SaleDate", saleDate == null ? null : saleDate.toDate());
        record.put("DueDate", dueDate == null ? null : dueDate.toDate());
        record.put("Note", note);
        record.put("PaymentType", paymentType.name());
        record.put("PaidAmount", paidAmount.toBigDecimal());
        record.put("Discount", discount.toBigDecimal());
        record.put("BankAccount", bankAccount);
        record.put("BankName", bankName);
        // OperatorId is written only when a cashier is set.
        if (getCashier() != null) {
            record.put("OperatorId", getCashier().getId());
        }
        DataList receiptRows = new DataList(ValueType.STRUCT);
        // Writes each receipt as its int id and its document ref.
        for (ReceiptRecord r : receipts) {
            DataMap row = new DataMap();
            row.put("ReceiptId", Integer.valueOf(r.getReceiptId()));
            row.put("DocumentId", r.getDocumentId());
            receiptRows.add(row);
        }
        record.put("Receipts", receiptRows);
        DataList items = new DataList(ValueType.STRUCT);
        for (ReceiptItem line : lines) {
            items.add(line.toRecord());
        }
        record.put("DocItems", items);
        DataList payRows = new DataList(ValueType.STRUCT);
        for (DiscountRule p : payments) {
            DataMap row = new DataMap();
            row.put("PaymentFormId", p.getForm().getId());
            row.put("Value", p.getAmount().toBigDecimal());
            payRows.add(row);
        }
        record.put("Payments", payRows);
        // The totals are computed afresh here from the current lines and discount.
        record.put("TotalNetto", getTotalNet().toBigDecimal());
        record.put("TotalVat", getTotalTax().toBigDecimal());
        record.put("TotalBrutto", getTotalGross().toBigDecimal());
        // the same invoice as the POS database's document writer reads it
        record.put("DocId", IdentifierFactories.create().createNullIdentifier());
        record.put("TotalToPay", getTotalGross().toBigDecimal());
        record.put("TotalDiscount", discount.toBigDecimal());
        record.put("DateOfIssue", new java.util.Date());
        // Falls back to the current time when no sale date is set, while SaleDate above stays
        // null.
        record.put("DateOfSale", saleDate == null ? new java.util.Date() : saleDate.toDate());
        // Writes the payment type's enum position, alongside its name under PaymentType.
        record.put("PaymentFormType", Integer.valueOf(paymentType.ordinal()));
        record.put("PaymentToDate", dueDate == null ? null : dueDate.toDate());
        DataList baseReceipts = new DataList(ValueType.STRUCT);
        for (ReceiptRecord r : receipts) {
            DataMap row = new DataMap();
            // Here ReceiptId carries the receipt's document ref, not the int id written under
            // Receipts.
            row.put("ReceiptId", r.getDocumentId());
            row.put("IsExternal", Boolean.FALSE);
            baseReceipts.add(row);
        }
        record.put("BaseReceipt", baseReceipts);
        // and as the back office's document writer reads it
        record.put("DateTime", new java.util.Date());
        // These are written as empty lists.
        record.put("CurrencyInfo", new DataList(ValueType.STRUCT));
        record.put("DeletedDocItems", new DataList(ValueType.STRUCT));
        return record;
    }
}
