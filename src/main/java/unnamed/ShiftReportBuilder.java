/*
 * fromRecord builds the ShiftData from one record in three passes. It first sets the shift key,
 * the operator, the cashier and the times. It then sorts every top-level field by its value type
 * into counts or amounts, and finally turns each CurrencyInfo entry into a ShiftCurrency with its
 * payment forms. Any of the three services may be null.
 */
package unnamed;

import java.util.Date;
import java.util.Iterator;

/**
 * Builds the shift data of a shift record as the database returns it on logout or on a shift read:
 * ShiftId, OperatorId, ShiftStart, ShiftStop, the decimal totals and integer counts named as the
 * ShiftData getters, and CurrencyInfo (CurrencyId, IsDefault, PaymentForms with the form totals).
 */
public class ShiftReportBuilder {

    public static ShiftData fromRecord(DataRecord rec, CashierOperatorService service,
            CurrencyService currencies, PaymentFormService paymentForms) throws RecordException {
        ProductRef2 operatorId = rec.getId("OperatorId");
        ShiftData shift = new ShiftData(new ShiftData.Shift(rec.getRef("ShiftId"), operatorId));
        // With no service the cashier stays null.
        shift.setShiftInfo(service != null ? service.findCashier(operatorId) : null, date(rec, "ShiftStart"),
            date(rec, "ShiftStop"));
        for (Iterator<DocumentField> it = rec.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // Integer fields ending in "Id" are keys, not counts: an integer OperatorId is
            // skipped, while TotalBillCount 3 becomes count 3.
            if (f.getValue() instanceof Integer && !f.getName().endsWith("Id")) {
                shift.setCount(f.getName(), ((Integer) f.getValue()).intValue());
            } else if (f.getValue() instanceof java.math.BigDecimal) {
                shift.setValue(f.getName(), AmountFactory.of(f.getValue()));
            }
        }
        if (rec.hasValue("CurrencyInfo")) {
            RecordList list = rec.getList("CurrencyInfo");
            for (int i = 0; i < list.size(); i++) {
                DataRecord cur = (DataRecord) list.get(i);
                ProductRef2 id = cur.getRef("CurrencyId");
                Currency currency = currencies != null ? currencies.getCurrency(id) : null;
                // Builds the currency from the entry itself when there is no currency service or
                // it finds nothing for the id.
                ShiftCurrency sc = new ShiftCurrency(currency != null ? currency : Currency.fromRecord(cur));
                if (cur.hasValue("PaymentForms")) {
                    RecordList forms = cur.getList("PaymentForms");
                    for (int j = 0; j < forms.size(); j++) {
                        sc.addShiftPaymentForm(new ShiftPaymentForm((DataRecord) forms.get(j)));
                    }
                }
                shift.addShiftCurrency(sc);
            }
        }
        return shift;
    }

    private static DatePeriod date(DataRecord rec, String name) {
        // An absent time gives null, not the current date.
        if (!rec.hasValue(name)) {
            return null;
        }
        Date d = rec.getDate(name);
        return DateUtils.fromDate(d);
    }
}
