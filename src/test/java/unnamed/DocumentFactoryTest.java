/*
 * Checks DocumentFactory.buildDocument. It takes an incoming record with dokId, TypDok and a
 * TekstDokTable of texts, and returns the stored receipt as a document record, or null, or throws.
 * The database is an H2 memory database behind the mssql-h2 bridge driver, loaded from pos72.sql.
 * It is seeded with one customer, one receipt, that receipt's DocExt row, a description and a link
 * row. A second test ties ReportStart readiness to a database routine named RapWartPocz.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class DocumentFactoryTest {

    /**
     * TekstDokTable is always present; it holds a single text of meaning 16 when text is given and
     * stays empty when text is null.
     */
    private static DataRecord incoming(String dokId, int type, String text) {
        DataMap rec = new DataMap();
        rec.put("dokId", dokId);
        rec.put("TypDok", Integer.valueOf(type));
        DataList texts = new DataList(ValueType.STRUCT);
        if (text != null) {
            DataMap t = new DataMap();
            t.put("Znaczenie", Integer.valueOf(16));
            t.put("Tekst", text);
            texts.add(t);
        }
        rec.put("TekstDokTable", texts);
        return rec;
    }

    @Test
    void resolvesAnIncomingDocumentToTheStoredReceipt() throws Exception {
        // Loading the bridge driver class registers it, so that DriverManager can resolve the
        // jdbc:mssql-h2 URL.
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:documentFactory", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Customer (ExternalId, IsActive) VALUES ('K-55', 1)");
        // The receipt takes ReceiptId 1 and CustomerId 1, the customer inserted just before, whose
        // ExternalId is expected back as CustomerExternalId.
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, ExternalId, CustomerId, OperationDate)"
                + " VALUES (3, 31, 'FV/1/2026', 'D-7', 1, '2026-12-01 10:00:00')");
        con.createStatement().executeUpdate("INSERT INTO DocExt (PosId, ReceiptId, IssueDateTime, Value1) VALUES (3, 1, '2026-12-02 00:00:00', 123.45)");
        con.createStatement().executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Ordinal, Description) VALUES (3, 1, 16, 1, 'MM;3;1')");
        // This link row gives receipt 1 an entry of type 18, and ExistPayIn is asserted true while
        // it is present.
        con.createStatement().executeUpdate("INSERT INTO ReceiptToReceipt (PosId, ReceiptId, PosId2, ReceiptId2, Type) VALUES (3, 2, 3, 1, 18)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "documentFactory", 30, IdentifierFactories.create()).openSession();

        // by the receipt named in text 16 (MM;pos;receipt)
        DataRecord doc = DocumentFactory.buildDocument(incoming("D-7", 33, "MM;3;1"), db);
        assertEquals("FV/1/2026", doc.getString("DocNr"));
        assertEquals("K-55", doc.getString("CustomerExternalId"));
        assertNull(doc.getValue("TaxPayerExternalId"));
        // DocExtValue1 is compared with compareTo, so the scale the database returns does not
        // matter.
        assertEquals(0, new BigDecimal("123.45").compareTo(doc.getDecimal("DocExtValue1")));
        assertTrue(doc.getBoolean("ExistPayIn"));
        assertEquals(1, doc.getList("ReceiptDescriptionTable").size());

        // by the document number; a receipt id without a POS is found by its document id
        assertEquals("FV/1/2026", DocumentFactory.buildDocument(incoming("FV/1/2026", 33, null), db).getString("DocNr"));
        // The lower-case dokId d-7 still finds the receipt stored as D-7 when the text gives no
        // POS.
        assertEquals("FV/1/2026", DocumentFactory.buildDocument(incoming("d-7", 33, ";;1"), db).getString("DocNr"));
        // a receipt (5 -> 14) is not the stored invoice; other types are refused
        assertNull(DocumentFactory.buildDocument(incoming("D-7", 5, "MM;3;1"), db));
        assertThrows(Exception.class, () -> DocumentFactory.buildDocument(incoming("D-7", 7, null), db));
        con.close();
    }

    // The report start is ready only where the database has its procedure.
    @Test
    void reportStartIsReadyWhenTheProcedureExists() throws Exception {
        DbConnection3 db = FiscalReportDaoTest.session("reportStart");
        // Before the routine exists, run leaves ReportStart not ready.
        ReportStart.run(db, false);
        assertFalse(ReportStart.isReady());
        // The H2 alias binds RapWartPocz to Math.abs, because the check only needs a routine of
        // that name to exist.
        db.getConnection().createStatement().execute("CREATE ALIAS RapWartPocz FOR \"java.lang.Math.abs(int)\"");
        ReportStart.run(db, true);
        assertTrue(ReportStart.isReady());
    }
}
