/*
 * Writes bills paid at the register as semicolon-separated TekstDok lines and reads them back.
 * When no docId is given, writeBill first creates the bill-payment document with its register link
 * and payment lines, then appends one line per bill. readBillInfo splits those lines back into
 * records and turns the text null and empty fields into defaults. Writing and reading both depend
 * on the FIELDS order.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.Arrays;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.ValueType;
import unnamed.ContractorDocuments;

/**
 * Bills paid at the register, stored as TekstDok lines of kind BILL_KIND:
 * Value;Interest;Fee;Issuer;Reason;Barcode;Type. Without a document a bill-payment document
 * (Dok of type BILL_DOC_TYPE) is created for them, with the payments of currencyInfo.
 */
class BillWriter {

    /**
     * Znaczenie value that marks bill lines. readBillInfo selects rows by it.
     */
    static final int BILL_KIND = 63;
    static final int BILL_DOC_TYPE = 58;
    /**
     * Column order of a bill line. readBillInfo reads fields 0 to 2 as amounts and field 6 as an
     * integer by position, so reordering would misread lines already stored.
     */
    static final String[] FIELDS = {"Value", "Interest", "Fee", "Issuer", "Reason", "Barcode", "Type"};

    static void writeBill(RecordList currencyInfo, RecordList billInfo, Integer docId, DbConnection3 conn,
            String lastIdQuery, String register, ProductRef2 operator, boolean fullTax, DatePeriod date,
            IdentifierFactory ids, int posNumber) throws DbException {
        if (docId == null) {
            // Param3 holds the time as seconds since midnight; for example, 14:05:30 gives 14*3600
            // + 5*60 + 30 = 50730. The value execute returns with lastIdQuery becomes the new
            // DokId. A null operator leaves UzId null, and posNumber goes into MagId.
            docId = Integer.valueOf(DbConnectionFactory.execute(conn,
                    "INSERT INTO Dok (TypDok, Aktywny, Data, Param3, UzId, MagId) VALUES (:t, 1, :d, :s, :u, :m)",
                    Arrays.asList(DbConnectionFactory.param("t", BILL_DOC_TYPE), DbConnectionFactory.param("d", date),
                            DbConnectionFactory.param("s", date.getHour() * 3600 + date.getMinute() * 60 + date.getSecond()),
                            DbConnectionFactory.param("u", operator == null ? null : Integer.valueOf(ids.getIntValue(operator))),
                            DbConnectionFactory.param("m", Integer.valueOf(posNumber))),
                    lastIdQuery, false));
            // register must be numeric text, because Integer.valueOf throws NumberFormatException
            // otherwise.
            DbConnectionFactory.execute(conn, "INSERT INTO DokKasa (DokId, KasaId) VALUES (:d, :k)",
                    Arrays.asList(DbConnectionFactory.param("d", docId), DbConnectionFactory.param("k", Integer.valueOf(register))),
                    null, false);
            // Payment lines are written only together with a newly created document. An existing
            // docId gets bill lines alone.
            writePayments(currencyInfo, docId, conn, ids);
        }
        // A null billInfo adds no lines.
        for (int i = 0; billInfo != null && i < billInfo.size(); i++) {
            DataRecord bill = (DataRecord) billInfo.get(i);
            StringBuilder line = new StringBuilder();
            for (int f = 0; f < FIELDS.length; f++) {
                // A missing field leaves an empty slot, so Value 12.50 with no other fields gives
                // 12.50;;;;;;. A null value is appended as the text null, which readBillInfo maps
                // back to zero, null or empty.
                Object v = bill.hasValue(FIELDS[f]) ? bill.getValue(FIELDS[f]) : "";
                line.append(f == 0 ? "" : ";").append(v instanceof Amount ? ((Amount) v).toBigDecimal() : v);
            }
            // insertText always adds a row, so calling writeBill twice for one document stores its
            // bills twice.
            insertText(conn, docId.intValue(), BILL_KIND, line.toString());
        }
    }

    // One payment line per payment form of each currency entry (see ContractorDocuments).
    private static void writePayments(RecordList currencyInfo, Integer docId, DbConnection3 conn, IdentifierFactory ids) {
        for (int i = 0; currencyInfo != null && i < currencyInfo.size(); i++) {
            DataRecord cur = (DataRecord) currencyInfo.get(i);
            DataRecord currency = cur.getRecord("Currency");
            RecordList forms = cur.getList("PaymentForms");
            // Every currency entry needs a PaymentForms list, because it is sized without a null
            // check.
            for (int j = 0; j < forms.size(); j++) {
                DataRecord pay = (DataRecord) forms.get(j);
                // Line layout: currency code; PaymentFormId; CurrencyId; rate; 1 for the default
                // currency, else 0 (a null flag counts as 0); value; change. The last two are 0
                // when absent.
                String line = currency.getString("Code") + ";" + ids.getIntValue(pay.getRecord("PaymentForm").getRef("PaymentFormId"))
                        + ";" + ids.getIntValue(currency.getRef("CurrencyId")) + ";" + cur.getDecimal("CurrencyRate")
                        + ";" + (Boolean.TRUE.equals(currency.getBoolean("IsDefaultCurrency")) ? "1" : "0")
                        + ";" + decimal(pay, "valueInCurrency") + ";" + decimal(pay, "changeInCurrency");
                insertText(conn, docId.intValue(), ContractorDocuments.PAYMENT_KIND, line);
            }
        }
    }

    private static BigDecimal decimal(DataRecord rec, String name) {
        return rec.hasValue(name) ? rec.getDecimal(name) : BigDecimal.ZERO;
    }

    /**
     * Adds a row without deleting earlier rows of the same kind, unlike CarDataWriter.write.
     */
    private static void insertText(DbConnection3 conn, int docId, int kind, String text) {
        DbConnectionFactory.execute(conn, "INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (:d, :k, :t)",
                Arrays.asList(DbConnectionFactory.param("d", docId), DbConnectionFactory.param("k", kind),
                        DbConnectionFactory.param("t", text)), null, false);
    }

    // The bills of a document, as records of FIELDS.
    static RecordList readBillInfo(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close)
            throws DbException {
        DataList list = new DataList(ValueType.STRUCT);
        RecordCursor c = DbConnectionFactory.query(conn, "SELECT Tekst FROM TekstDok WHERE DokId = :d AND Znaczenie = :k",
                Arrays.asList(DbConnectionFactory.param("d", ids.getIntValue(docId)), DbConnectionFactory.param("k", BILL_KIND)),
                null, close);
        while (c.hasNext()) {
            // The -1 limit keeps trailing empty fields, so 12.50;;;;;; yields seven parts. A
            // shorter line is padded with empty text below.
            String[] p = c.nextRecord().getString("Tekst").split(";", -1);
            DataMap bill = new DataMap();
            for (int f = 0; f < FIELDS.length; f++) {
                String s = f < p.length ? p[f] : "";
                if (f < 3) {
                    // Value, Interest and Fee: empty text or the text null gives
                    // AmountFactory.ZERO.
                    bill.put(FIELDS[f], s.isEmpty() || "null".equals(s) ? AmountFactory.ZERO : AmountFactory.parse(s));
                } else if (f == 6) {
                    // Type: empty text or the text null gives null. Any other non-numeric text
                    // throws NumberFormatException.
                    bill.put(FIELDS[f], s.isEmpty() || "null".equals(s) ? null : Integer.valueOf(s));
                } else {
                    // Issuer, Reason and Barcode keep empty text as it is and turn the text null
                    // into empty.
                    bill.put(FIELDS[f], "null".equals(s) ? "" : s);
                }
            }
            list.add(bill);
        }
        // The close flag went to the query. The cursor itself is closed here once the last row is
        // read.
        c.close();
        return list;
    }

    static RecordList write(ProductRef2 docId, DbConnection3 conn, IdentifierFactory ids, boolean close) throws DbException {
        // Only reads, with the same result as readBillInfo; nothing is written.
        return readBillInfo(docId, conn, ids, close);
    }
}
