/*
 * Tests that ReceiptDocumentDao and DocumentItemDao write and read receipt documents in the pcm72
 * back-office tables. Each test opens its own named in-memory database through the h2bridge
 * driver, loads the pcm72.sql schema and seeds rows with plain SQL. It then opens a DbConnection3
 * session over that same JDBC connection, so the DAO's writes are visible to the direct SELECT
 * checks on the shared Statement. The first test saves a receipt correction and reads it back. The
 * second reads an item line whose quantity is fractional.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// Correction of a receipt (refund) written to the back-office tables.
class ReceiptDocumentDaoTest {

    @Test
    void savesReceiptCorrection() throws Exception {
        // Loading the bridge driver class by name lets it register with DriverManager before the
        // jdbc:mssql-h2 URL below is opened.
        Class.forName("h2bridge.BridgeDriver");
        // Each test uses a different database name, so the two tests never see each other's rows;
        // try-with-resources closes the connection, and with it the session built on it, when the
        // test ends.
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmCorrection", "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            Statement st = con.createStatement();
            // Product 1 is stocked in warehouse 1 with 10 units; the stock check further down
            // expects 8 after the correction's line of quantity 2.
            st.executeUpdate("INSERT INTO Towar (Nazwa, CenaEw, Aktywny) VALUES ('Woda', 2.00, 1)");
            st.executeUpdate("INSERT INTO IsTw (TowId, MagId, StanMag) VALUES (1, 1, 10)");
            // The only Dok row is the receipt that the correction points to through
            // OriginalReceiptId 1 and that is read back at the end.
            st.executeUpdate("INSERT INTO Dok (TypDok, NrDok, UzId, Aktywny) VALUES (21, 'PAR 1', 1, 1)");
            st.executeUpdate("INSERT INTO Waluta (Kod, Nazwa, Kurs, Znaczenie, Aktywny) VALUES ('PLN', 'Złoty', 1, 3, 1)");
            // The session wraps the same connection `con`, so rows written by the DAO can be
            // checked with `st` without a commit on another connection.
            DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
            IdentifierFactory ids = IdentifierFactories.create();

            DataMap item = new DataMap();
            item.put("ProductId", ids.createIntIdentifier(1));
            item.put("VatRateId", ids.createIntIdentifier(1));
            // The line amounts agree with each other: net 2 × 2.00 = 4.00, gross 4.00 × 1.23 =
            // 4.92, and the unit price 2.46 is 2.00 × 1.23.
            item.put("Quantity", new BigDecimal("2"));
            item.put("Price", new BigDecimal("2.46"));
            item.put("VatRateValue", new BigDecimal("23"));
            item.put("VatRateTaxFree", Integer.valueOf(0));
            item.put("TotalNetto", new BigDecimal("4.00"));
            item.put("TotalBrutto", new BigDecimal("4.92"));
            item.put("DiscountValue", BigDecimal.ZERO);
            item.put("DiscountType", Integer.valueOf(0));
            // IsReturn 1 marks the line as taken back; the saved document's stock change is
            // measured against it below.
            item.put("IsReturn", Integer.valueOf(1));
            item.put("ProductType", Integer.valueOf(1));
            DataList items = new DataList(ValueType.STRUCT);
            items.add(item);
            DataMap payment = new DataMap();
            // The single payment entry carries the same 4.92 as the line's gross total; the saved
            // document's Razem column is expected to hold it.
            payment.put("Total", new BigDecimal("4.92"));
            DataList currencies = new DataList(ValueType.STRUCT);
            currencies.add(payment);
            DataMap receipt = new DataMap();
            receipt.put("OperatorId", ids.createIntIdentifier(1));
            receipt.put("OriginalReceiptId", ids.createIntIdentifier(1));
            receipt.put("AdditionalText", "zwrot");
            receipt.put("DocItems", items);
            receipt.put("CurrencyInfo", currencies);

            // "KP 1" becomes the new document's NrDok; the returned record carries the new
            // document's DocId, which every later check reads.
            DataRecord saved = ReceiptDocumentDao.saveReceiptCorrection(receipt, 0, "KP 1", 1, 5, s, ids, true, "", false, "1");

            int docId = ids.getIntValue(saved.getRef("DocId"));
            ResultSet rs = st.executeQuery("SELECT TypDok, NrDok, Razem FROM Dok WHERE DokId = " + docId);
            rs.next();
            // The correction is stored with TypDok 8, while the receipt it corrects was seeded
            // with TypDok 21.
            assertEquals(8, rs.getInt(1));
            assertEquals("KP 1", rs.getString(2));
            // compareTo is used instead of equals, so a stored value such as 4.9200 still matches
            // 4.92 despite its different scale.
            assertEquals(0, new BigDecimal("4.92").compareTo(rs.getBigDecimal(3)));
            rs = st.executeQuery("SELECT StanMag FROM IsTw WHERE TowId = 1 AND MagId = 1");
            rs.next();
            // Worked stock trace: the seeded 10 units minus the line quantity 2 leaves 8 in IsTw
            // for product 1 in warehouse 1.
            assertEquals(0, new BigDecimal("8").compareTo(rs.getBigDecimal(1)));
            // AdditionalText "zwrot" ends up as a TekstDok row of the new document with Znaczenie
            // 17.
            rs = st.executeQuery("SELECT Tekst FROM TekstDok WHERE Znaczenie = 17 AND DokId = " + docId);
            rs.next();
            assertEquals("zwrot", rs.getString(1));

            // Reading the correction back by its DocId returns the number given at save time and
            // the one item line.
            DataRecord read = ReceiptDocumentDao.readReceipt(saved.getRef("DocId"), ids, s, false);
            assertEquals("KP 1", read.getString("DocNumber"));
            assertEquals(1, read.getList("DocItems").size());
            // the corrected receipt reads back too, with no BasicReceiptId of its own
            assertNull(ReceiptDocumentDao.readReceipt(ids.createIntIdentifier(1), ids, s, false).getRef("BasicReceiptId"));
        }
    }

    @Test
    void readsAWeighedLineWithItsFractionalQuantity() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmWeighedLine", "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            Statement st = con.createStatement();
            st.executeUpdate("INSERT INTO Towar (Nazwa, CenaEw, Aktywny) VALUES ('Ser', 20.00, 1)");
            // The item line has IloscPlus 0.5 and IloscMinus 0, so any quantity loadItems derives
            // from them is a fraction rather than a whole number.
            st.executeUpdate("INSERT INTO PozDok (DokId, Kolejnosc, TowId, IloscPlus, IloscMinus, CenaPrzedRab, RabatProc, Stawka)"
                    + " VALUES (1, 0, 1, 0.5, 0, 20.00, 0, 23)");
            DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
            IdentifierFactory ids = IdentifierFactories.create();
            // loadItems returns a cursor over the lines of document 1; next() must come before
            // getRecord.
            RecordCursor items = DocumentItemDao.loadItems(ids.createIntIdentifier(1), s, ids, false);
            items.next();
            // The Quantity read back must be 0.5 exactly, with no rounding to a whole unit.
            assertEquals(0, new BigDecimal("0.5").compareTo(items.getRecord().getBigDecimal("Quantity")));
            // The cursor is closed while its connection is still open, inside the try block.
            items.close();
        }
    }
}
