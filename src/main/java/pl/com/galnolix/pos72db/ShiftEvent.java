/*
 * Collects one former payment through package setters and turns it into a single
 * semicolon-separated line with toDescription. The fields are private and are read only by that
 * method.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DatePeriod;

/**
 * A payment of a receipt as it stood before a change of its payment forms, kept as text in the
 * receipt's description of former payments.
 */
class ShiftEvent {
    /**
     * The int fields default to 0 and are always written; the Amount, date and text fields may
     * stay null.
     */
    private int paymentFormId;
    private int currencyId;
    private Amount value;
    private Amount valueInCurrency;
    private Amount change;
    private Amount changeInCurrency;
    private String description;
    private Amount currencyRate;
    private Amount total;
    private Amount totalInCurrency;
    private DatePeriod date;

    void setPaymentFormId(int v) {
        paymentFormId = v;
    }

    void setCurrencyId(int v) {
        currencyId = v;
    }

    void setValue(Amount v) {
        value = v;
    }

    void setValueInCurrency(Amount v) {
        valueInCurrency = v;
    }

    void setChange(Amount v) {
        change = v;
    }

    void setChangeInCurrency(Amount v) {
        changeInCurrency = v;
    }

    void setDescription(String v) {
        description = v;
    }

    void setCurrencyRate(Amount v) {
        currencyRate = v;
    }

    void setTotal(Amount v) {
        total = v;
    }

    void setTotalInCurrency(Amount v) {
        totalInCurrency = v;
    }

    void setDate(DatePeriod v) {
        date = v;
    }

    /**
     * date;paymentForm;currency;value;valueInCurrency;change;changeInCurrency;rate;total;
     * totalInCurrency;description (date as yyyy-MM-dd HH:mm:ss, amounts as plain numbers).
     */
    static String toDescription(ShiftEvent e) {
        // A null date, amount or description becomes an empty field, so every line has eleven
        // fields and ten semicolons. A semicolon inside the description is written unchanged.
        return (e.date == null ? "" : e.date.format("yyyy-MM-dd HH:mm:ss")) + ";" + e.paymentFormId + ";" + e.currencyId + ";"
                + num(e.value) + ";" + num(e.valueInCurrency) + ";" + num(e.change) + ";" + num(e.changeInCurrency) + ";"
                + num(e.currencyRate) + ";" + num(e.total) + ";" + num(e.totalInCurrency) + ";"
                + (e.description == null ? "" : e.description);
    }

    private static String num(Amount a) {
        // toPlainString avoids exponent notation and keeps the scale: 1E+3 gives 1000, and 12.50
        // gives 12.50.
        return a == null ? "" : a.toBigDecimal().toPlainString();
    }
}
