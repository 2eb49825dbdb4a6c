/*
 * Holds one currency's part of a document's payment, either built while paying or rebuilt from a
 * stored record. When paying, the currency constructor sets the currency and its rate, and add
 * accumulates each form's value into total. The record constructor instead reads every amount
 * directly and adds entries without touching total. Entries are inner objects that use the block's
 * rate to convert their values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// A payment of a document in one currency: its totals, change and the payment forms it was paid with.
public class PaymentBlock {

    private ProductRef2 currencyId;
    private String currencyCode;
    /**
     * Rate 1 and zero amounts are the defaults kept when no currency or record field supplies a
     * value.
     */
    private Amount rate = AmountFactory.ONE;
    private Amount total = AmountFactory.ZERO;
    private Amount totalInCurrency = AmountFactory.ZERO;
    private Amount change = AmountFactory.ZERO;
    private Amount changeInCurrency = AmountFactory.ZERO;
    private final List<Entry> entries = new ArrayList<>();

    // a new payment in a currency (null: the home currency) with the change given; its total is the sum of
    // the parts added
    public PaymentBlock(CurrencyDefinition currency, Amount totalInCurrency, Amount change) {
        if (currency != null) {
            currencyId = currency.getId();
            currencyCode = currency.getCode();
            // A currency without a rate keeps rate 1, so its values convert one to one.
            rate = currency.getRate() == null ? rate : AmountFactory.of(currency.getRate());
        }
        // total is not taken from totalInCurrency; it starts at zero and only add raises it.
        this.totalInCurrency = totalInCurrency;
        this.change = change;
    }

    // a payment read back from a stored invoice's CurrencyInfo record
    public PaymentBlock(DataRecord currency) throws RecordException {
        // Absent fields keep the defaults from the field declarations; for example, a record
        // without CurrencyRate keeps rate 1.
        currencyCode = currency.hasValue("CurrencyCode") ? currency.getString("CurrencyCode") : null;
        currencyId = currency.hasValue("Currency") ? currency.getRef("Currency") : null;
        rate = amount(currency, "CurrencyRate", rate);
        total = amount(currency, "Total", total);
        totalInCurrency = amount(currency, "TotalInCurrency", totalInCurrency);
        change = amount(currency, "Change", change);
        changeInCurrency = amount(currency, "ChangeInCurrency", changeInCurrency);
        if (currency.hasValue("PaymentForms")) {
            RecordList forms = currency.getList("PaymentForms");
            for (int i = 0; i < forms.size(); i++) {
                DataRecord form = (DataRecord) forms.get(i);
                // Entries read back carry no PaymentForm and are not added to total, which comes
                // from the Total field instead.
                entries.add(new Entry(null, form.hasValue("Description") ? form.getString("Description") : "",
                        amount(form, "Value", AmountFactory.ZERO)));
            }
        }
    }

    private static Amount amount(DataRecord rec, String name, Amount absent) throws RecordException {
        return rec.hasValue(name) ? AmountFactory.of(rec.getDecimal(name)) : absent;
    }

    // a part of the payment made with a payment form
    public void add(PaymentForm form, String description, Amount value) {
        entries.add(new Entry(form, description, value));
        // Every part added raises total by its value, so for a block built only with add the sum
        // of entries equals total.
        total = total.add(value);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Amount getTotal() {
        return total;
    }

    public Amount getChange() {
        return change;
    }

    // the currency paid in: its id, code and rate
    public CurrencyInfo getCurrency() {
        // A new CurrencyInfo is built on each call from the stored id, code and rate.
        return new CurrencyInfo(currencyId, currencyCode, rate, false);
    }

    public Amount getRate() {
        return rate;
    }

    public Amount getTotalInCurrency() {
        return totalInCurrency;
    }

    public Amount getChangeInCurrency() {
        return changeInCurrency;
    }

    public Entry[] getForms() {
        // Copies the entries into a new array, unlike getEntries, which returns the live list that
        // add keeps changing.
        return entries.toArray(new Entry[0]);
    }

    // the parts paid cover the total
    public boolean isSettled() {
        // Sums the entries and compares the sum with total; for a record with Total 100 and forms
        // of 60 and 50, paid is 110 and the block counts as settled.
        Amount paid = AmountFactory.ZERO;
        for (Entry entry : entries) {
            paid = paid.add(entry.getValue());
        }
        return paid.compareTo(total) >= 0;
    }

    // one payment form's part (the form is null for a part read back from a record)
    public class Entry {

        private final PaymentForm form;
        private final String description;
        private final Amount value;

        Entry(PaymentForm form, String description, Amount value) {
            this.form = form;
            this.description = description;
            this.value = value;
        }

        public PaymentForm getForm() {
            return form;
        }

        public String getDescription() {
            return description;
        }

        public Amount getValue() {
            return value;
        }

        // the value in the block's currency (value / rate)
        public Amount getValueInCurrency() {
            // A zero rate returns the value unchanged instead of dividing; otherwise the value is
            // divided to two decimal places, so 100 at rate 4 gives 25.
            return rate.isZero() ? value : value.divide(rate, 2);
        }
    }
}
