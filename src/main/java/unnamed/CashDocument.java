/*
 * Mutable holder for a pay-in that is filled through setters. toRecord flattens it into a DataMap,
 * with one PaymentForms struct per payment entry and Total as the sum of those entries. The kind
 * is fixed at construction, and every other field may still be unset when toRecord runs.
 */
package unnamed;

// A cash document (a pay-in) saved together with an invoice: its kind and sub-kind, date, station, customer
// and the payment it records. toRecord gives the record the invoice's sync call stores.
public class CashDocument {

    private final DataRequest kind;
    /**
     * Stays 0 until setSubType is called.
     */
    private int subType;
    private DatePeriod date;
    private int posNumber;
    private InvoiceParty customer;
    private PaymentBlock payment;

    public CashDocument(DataRequest kind) {
        this.kind = kind;
    }

    // the sub-kind of the pay-in (19: the invoice's payment, 22: the package advance)
    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setDate(DatePeriod date) {
        this.date = date;
    }

    public void setPosNumber(int posNumber) {
        this.posNumber = posNumber;
    }

    public void setCustomer(InvoiceParty customer) {
        this.customer = customer;
    }

    public void setPayment(PaymentBlock payment) {
        this.payment = payment;
    }

    public DataRecord toRecord() {
        DataMap rec = new DataMap();
        rec.put("DocumentKind", kind.name());
        rec.put("SubType", Integer.valueOf(subType));
        // A missing date or customer is written as a null value rather than left out of the
        // record.
        rec.put("DocumentDate", date == null ? null : date.toDate());
        rec.put("PosNumber", Integer.valueOf(posNumber));
        rec.put("CustomerId", customer == null ? null : customer.getId());
        // Total starts at zero, so a document without payment still records Total = 0.
        Amount total = AmountFactory.ZERO;
        DataList forms = new DataList(ValueType.STRUCT);
        if (payment != null) {
            // One struct per entry, added in entry order: entries of 30.00 and 20.00 give two
            // PaymentForms and a Total of 50.00.
            for (PaymentBlock.Entry entry : payment.getEntries()) {
                DataMap form = new DataMap();
                // An entry without a form stores null for both PaymentFormId and PaymentType.
                form.put("PaymentFormId", entry.getForm() == null ? null : entry.getForm().getId());
                form.put("PaymentType", entry.getForm() == null ? null : entry.getForm().getType().name());
                form.put("Description", entry.getDescription());
                form.put("Value", entry.getValue().toBigDecimal());
                forms.add(form);
                total = total.add(entry.getValue());
            }
            // CurrencyCode is set only when a payment exists; otherwise the key is absent.
            rec.put("CurrencyCode", payment.getCurrencyCode());
        }
        rec.put("Total", total.toBigDecimal());
        // PaymentForms is always present, and it is empty when no payment was set.
        rec.put("PaymentForms", forms);
        return rec;
    }
}
