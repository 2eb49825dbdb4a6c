/*
 * Writes one invoice sale into the Dok family of tables and returns a DataMap of the new ids and
 * numbers for the editor. saveInvoice inserts the stock issue and its lines first, then the
 * invoice linked to it, then an optional package rotation linked to the invoice, and last either a
 * new pay-in or a settlement by an existing one. Each insert's DokId feeds the next step, so the
 * order cannot change. All rows go through the one DbConnection3 session; the numbers helper
 * counts the day's documents so each Dok row gets its KolejnyWDniu. Database, record and service
 * errors all leave as SyncException carrying only the message.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sync call of the invoice editors on the back-office database (pcm72 schema): the stock issue with its
 * lines (Dok, PozDok), the invoice (Dok, its buyer in DokKontr, the documents it follows in Zaleznosc), the
 * package rotation, the pay-ins settling them (Rozlicza) and document texts (TekstDok). The ids handed back
 * are (owner, DokId) pairs, owner being the station the editor saves for. The order record and inventories
 * belong to the host's order system and are not stored here.
 */
public class PcmInvoiceSync implements InvoiceSync {

    /**
     * The three type codes are the default TypDok that insertDocument uses when the record's
     * DocumentType is absent or 0.
     */
    static final int INVOICE_TYPE = 31;
    static final int STOCK_ISSUE_TYPE = 1015;
    static final int PACKAGE_ROTATION_TYPE = 1026;
    // the pay-in document type of the pcm72 numbering (DocumentQueries.typeCode(PAY_IN))
    static final int PAY_IN_TYPE = 54;
    // the text kind this sync gives an external invoice id on an order document (the editor names none)
    static final int EXTERNAL_INVOICE_KIND = 48;
    /**
     * Handed to each Dok insert; the int the call returns is then used as the new row's DokId.
     */
    private static final String KEY_QUERY = "SELECT MAX(DokId) FROM Dok";

    /**
     * Every insert and count in this class runs on this one session.
     */
    private final DbConnection3 session;
    /**
     * The first part of every (owner, DokId) identifier put into a result.
     */
    private final int owner;
    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Built on the same session, so the per-day counts see the rows this class has already
     * written.
     */
    private final DocumentNumbers numbers;

    public PcmInvoiceSync(DbConnection3 session, int owner) {
        this.session = session;
        this.owner = owner;
        this.numbers = new DocumentNumbers(session);
    }

    @Override
    public DataRecord saveInvoice(DataMap cashDocument, ArrayList<?> lineItems, DataMap invoiceDocument, DataRecord order,
            DataRecord payIn, ProductRef2 payInId, ProductRef2 sourceId, List<?> inventories) throws SyncException {
        try {
            DataMap result = new DataMap();
            // The stock issue is written first because its DokId keys every PozDok line and the
            // invoice's Zaleznosc link.
            int issueId = insertDocument(cashDocument, STOCK_ISSUE_TYPE);
            for (int i = 0; i < lineItems.size(); i++) {
                DataRecord line = (DataRecord) lineItems.get(i);
                // Kolejnosc and NrPozycji are both the 1-based list position: three lines get 1, 2
                // and 3. ProductId goes through dbId, so an (owner, id) pair keeps only its last
                // part.
                execute("INSERT INTO PozDok (DokId, Kolejnosc, NrPozycji, TowId, IloscMinus, Wartosc) VALUES (?, ?, ?, ?, ?, ?)",
                        issueId, i + 1, i + 1, dbId(line.getRef("ProductId")), line.getDecimal("Quantity"), line.getDecimal("Value"));
            }
            result.put("ResultWZ", reference(issueId, cashDocument));

            // The invoice is written after the issue so that follow can point it back to issueId.
            int invoiceId = insertDocument(invoiceDocument, INVOICE_TYPE);
            follow(invoiceId, issueId);
            // The source link is added only for a non-null ref, so dbId here never yields null for
            // the int parameter.
            if (sourceId != null && !sourceId.isNull()) {
                follow(invoiceId, dbId(sourceId));
            }
            if (invoiceDocument.hasValue("TaxPayerId")) {
                execute("INSERT INTO DokKontr (DokId, KontrId) VALUES (?, ?)", invoiceId, dbId(invoiceDocument.getRef("TaxPayerId")));
            }
            result.put("DocId", ids.createIntArrayIdentifier(owner, invoiceId));
            // Falls back to the new DokId as text when the invoice record carries no DocNumber.
            result.put("DocNumber", number(invoiceId, invoiceDocument));

            // Stays null when there is no rotation; the advance pay-in below checks it so it never
            // settles against a missing document.
            Integer rotationId = null;
            if (invoiceDocument.hasValue("udrObrotOpakowaniami")) {
                DataRecord rotation = invoiceDocument.getRecord("udrObrotOpakowaniami");
                rotationId = Integer.valueOf(insertDocument(rotation, PACKAGE_ROTATION_TYPE));
                // The rotation points back to the invoice, the reverse of the invoice-to-issue
                // link above.
                follow(rotationId.intValue(), invoiceId);
                result.put("obrotOpakDocId", ids.createIntArrayIdentifier(owner, rotationId.intValue()));
                result.put("OONumber", number(rotationId.intValue(), rotation));
                result.put("OOTotalBrutto", rotation.getDecimal("TotalRetailBrutto"));
                result.put("OOTotalToPay", rotation.getDecimal("TotalToPay"));
            }

            // A new pay-in record wins over an existing payInId; when payIn is set, payInId is
            // never looked at.
            if (payIn != null) {
                int payInDoc = insertPayIn(payIn, invoiceId, invoiceDocument);
                result.put("ResultPayIn", reference(payInDoc, payIn));
                if (payIn.hasValue("udrPaymentObrotOpakowaniami") && rotationId != null) {
                    DataRecord advance = payIn.getRecord("udrPaymentObrotOpakowaniami");
                    // The advance record is both the pay-in and the settled record, and it settles
                    // the rotation's DokId, not the invoice.
                    insertPayIn(advance, rotationId.intValue(), advance);
                }
            } else if (payInId != null && !payInId.isNull()) {
                // An existing pay-in settles the invoice for its TotalRetailBrutto, or for zero
                // when the invoice has none.
                settle(dbId(payInId), invoiceId, total(invoiceDocument));
            }
            return result;
        } catch (DbException | RecordException | ServiceException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new SyncException(e.getMessage());
        }
    }

    @Override
    public void registerExternalInvoice(ProductRef2 orderDocId, String externalInvoiceId) throws SyncException {
        try {
            // The external id is stored as a TekstDok row of kind EXTERNAL_INVOICE_KIND on the
            // order document's DokId.
            text(dbId(orderDocId), EXTERNAL_INVOICE_KIND, externalInvoiceId);
        } catch (DbException | RecordException e) {
            throw new SyncException(e.getMessage());
        }
    }

    @Override
    public void saveDocumentText(Integer documentOwner, Integer documentId, Integer kind, String text) throws SyncException {
        try {
            // documentId and kind are unboxed, so a null in either throws NullPointerException
            // rather than SyncException.
            text(documentId.intValue(), kind.intValue(), text);
        } catch (DbException e) {
            throw new SyncException(e.getMessage());
        }
    }

    /**
     * A Dok row of the document record: its DocumentType (absent or 0: the given type), number, date, totals
     * and warehouse, counted as the next document of its type that day (KolejnyWDniu).
     */
    private int insertDocument(DataRecord doc, int defaultType) throws DbException, ServiceException {
        // A DocumentType of 0 counts as absent, so it falls back to defaultType just as a missing
        // value does.
        Integer type = doc.hasValue("DocumentType") ? doc.getInteger("DocumentType") : null;
        int typDok = type == null || type.intValue() == 0 ? defaultType : type.intValue();
        Date date = doc.hasValue("DocumentDate") ? doc.getDate("DocumentDate") : new Date();
        // The count for this type and day plus one: with 4 such documents already on that date the
        // new row gets 5. A missing DocumentDate counts against today.
        int counter = numbers.getInventoryCount(typDok, DateUtils.fromDate(date)) + 1;
        // Aktywny is always 1 and Zmiana is always the current time; totals, number and warehouse
        // missing from the record are written as null.
        return DbConnectionFactory.execute(session,
                "INSERT INTO Dok (TypDok, Aktywny, NrDok, Data, KolejnyWDniu, Razem, Netto, Podatek, DoZaplaty, MagId, Zmiana)"
                        + " VALUES (?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                DbConnectionFactory.params(typDok, doc.hasValue("DocNumber") ? doc.getString("DocNumber") : null, date, counter,
                        decimal(doc, "TotalRetailBrutto"), decimal(doc, "TotalRetailNetto"), decimal(doc, "TotalRetailVat"),
                        decimal(doc, "TotalToPay"), doc.hasValue("WarehouseId") ? dbId(doc.getRef("WarehouseId")) : null,
                        new Date()),
                KEY_QUERY, false);
    }

    // a pay-in (Dok of the pay-in type: its sub-kind in Opcja1, the station in Param4; its buyer) settling the
    // document with its total
    private int insertPayIn(DataRecord payIn, int settledId, DataRecord settled) throws DbException {
        // A missing Total becomes zero, and that same value fills both Razem and Zaplacono and is
        // the settled amount.
        BigDecimal total = payIn.hasValue("Total") ? payIn.getDecimal("Total") : BigDecimal.ZERO;
        Date date = payIn.hasValue("DocumentDate") ? payIn.getDate("DocumentDate") : new Date();
        int id = DbConnectionFactory.execute(session,
                "INSERT INTO Dok (TypDok, Aktywny, Data, Razem, Zaplacono, Opcja1, Param4, Zmiana) VALUES (?, 1, ?, ?, ?, ?, ?, ?)",
                DbConnectionFactory.params(PAY_IN_TYPE, date, total, total, payIn.hasValue("SubType") ? payIn.getInteger("SubType") : null,
                        payIn.hasValue("PosNumber") ? payIn.getInteger("PosNumber") : null, new Date()),
                KEY_QUERY, false);
        if (payIn.hasValue("CustomerId")) {
            execute("INSERT INTO DokKontr (DokId, KontrId) VALUES (?, ?)", id, dbId(payIn.getRef("CustomerId")));
        }
        // Settles only after the Dok insert, since the settlement row needs the pay-in's new
        // DokId.
        settle(id, settledId, total);
        return id;
    }

    private void settle(int payInId, int documentId, BigDecimal amount) throws DbException {
        // Kolejnosc is fixed at 1, so each call adds one settlement row for this pay-in.
        execute("INSERT INTO Rozlicza (DokId, Kolejnosc, RozliczanyDokId, Rozliczenie) VALUES (?, 1, ?, ?)",
                payInId, documentId, amount);
    }

    private void follow(int documentId, int previousId) throws DbException {
        execute("INSERT INTO Zaleznosc (DokId, PoprzedniDokId) VALUES (?, ?)", documentId, previousId);
    }

    private void text(int documentId, int kind, String text) throws DbException {
        execute("INSERT INTO TekstDok (DokId, Znaczenie, Tekst) VALUES (?, ?, ?)", documentId, kind, text);
    }

    /**
     * No key query is given, so nothing is returned; only the Dok inserts read back an id.
     */
    private void execute(String sql, Object... values) throws DbException {
        DbConnectionFactory.execute(session, sql, DbConnectionFactory.params(values), null, false);
    }

    // the stock issue or pay-in as the editor links it: (owner, DokId) and its number
    private DataMap reference(int id, DataRecord doc) {
        // Built the same way for the stock issue and the pay-in: the (owner, id) identifier plus
        // the number.
        DataMap ref = new DataMap();
        ref.put("DocId", ids.createIntArrayIdentifier(owner, id));
        ref.put("DocNumber", number(id, doc));
        return ref;
    }

    // the document's own number, or its DokId when it has none
    private static String number(int id, DataRecord doc) {
        return doc.hasValue("DocNumber") ? doc.getString("DocNumber") : String.valueOf(id);
    }

    /**
     * Absent fields come back as null, so the column gets no value rather than zero.
     */
    private static BigDecimal decimal(DataRecord doc, String name) {
        return doc.hasValue(name) ? doc.getDecimal(name) : null;
    }

    /**
     * Unlike decimal, an absent total gives zero, because a settlement always needs an amount.
     */
    private static BigDecimal total(DataRecord doc) {
        return doc.hasValue("TotalRetailBrutto") ? doc.getDecimal("TotalRetailBrutto") : BigDecimal.ZERO;
    }

    // the DokId (or other row id) of an id: the last part of an (owner, id) pair, or the plain number
    private Integer dbId(ProductRef2 id) throws RecordException {
        // Both a null ref and one whose isNull is true give null.
        if (id == null || id.isNull()) {
            return null;
        }
        try {
            int[] parts = ids.getIntArrayValue(id);
            // Takes the last element of a pair: (3, 120) gives 120.
            return Integer.valueOf(parts[parts.length - 1]);
        } catch (RecordException e) {
            // A ref that is not an int array is read as a plain int instead.
            return Integer.valueOf(ids.getIntValue(id));
        }
    }
}
