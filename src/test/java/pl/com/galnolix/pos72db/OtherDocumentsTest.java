/*
 * Runs the document writers other than the plain sale receipt against a fresh in-memory database
 * and checks the rows they leave in Receipt, ReceiptItem and ReceiptToReceipt. Every test calls
 * open first. It loads the schema, adds POS 1 and sets the static key resolver and document
 * context on DbLibDocument, so those statics are in place before any writer runs. The document
 * helper builds the input map each writer takes. The receipt helper turns a returned DocId back
 * into the Type and IsActive of its Receipt row, which is what most assertions compare.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// The other document kinds through the DbLibDocument names ReceiptActivator calls (ReceiptDbLib's writers):
// pay-in, domestic release, refund tied to a reclamation, a receipt copied out (deactivated); an imported receipt.
class OtherDocumentsTest {

    /**
     * One factory serves the fields and every test: pos and shift are built from it, and open
     * hands it to DbLibDocument as its key resolver.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();
    private final ProductRef2 pos = ids.createIntIdentifier(1);
    /**
     * A two-part shift id (4, 2), passed unchanged to every writer in this class.
     */
    private final ProductRef2 shift = ids.createIntArrayIdentifier(4, 2);

    private DbConnection3 open(String name) throws Exception {
        // The bridge driver class is loaded before DriverManager is asked for a jdbc:mssql-h2 URL,
        // so the driver is registered when the lookup happens.
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        // The schema goes in first; the Pos insert after it gives the writers POS 1, the id held
        // in pos and used as the first part of every two-part id the tests build.
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        // DbLibDocument keeps the resolver statically, so it is set again on each open rather than
        // relying on what another test class left there.
        DbLibDocument.setKeyResolver(ids);
        // the counters of this database, not those of a POS controller another test started (and closed)
        DbLibDocument.setDocumentContext(null);
        // The name given both to the URL and here differs per test, so each test works on its own
        // in-memory database and sees no rows from the others.
        return DbConnectionFactory.create(con, 10, name, 30, ids).openSession();
    }

    // A document of one line (2 x 5.00) or none, with no payments.
    private DataMap document(boolean withItem) {
        // items starts empty, so without a line the document still carries a DocItems list, just
        // with no entries.
        DataList items = new DataList(ValueType.STRUCT);
        if (withItem) {
            DataMap item = new DataMap();
            item.put("ProductId", ids.createIntIdentifier(7));
            for (String amount : new String[] {"Price", "SellPrice", "BasePrice", "PriceMin"}) {
                // All four price fields are 5.00, so the line is 2 x 5.00 = 10 gross, matching the
                // TotalBrutto of TEN below.
                item.put(amount, new BigDecimal("5.00"));
            }
            item.put("Quantity", new BigDecimal("2"));
            item.put("TotalBrutto", BigDecimal.TEN);
            item.put("TotalNetto", new BigDecimal("8.13"));
            item.put("TotalDiscount", BigDecimal.ZERO);
            item.put("DiscountValue", BigDecimal.ZERO);
            item.put("VatRateValue", new BigDecimal("23"));
            item.put("IsFuel", Boolean.FALSE);
            item.put("Barcode", "590");
            item.put("ProduktGrupaGTU", "");
            // These keys hold Integer 0, while IsFuel above holds a Boolean.
            for (String zero : new String[] {"ProductType", "VatRateTaxFree", "DiscountType", "IsReturn", "Storno"}) {
                item.put(zero, Integer.valueOf(0));
            }
            items.add(item);
        }
        DataMap doc = new DataMap();
        doc.put("DateTime", new Date());
        doc.put("DateOfIssue", new Date());
        doc.put("OperatorId", ids.createIntIdentifier(2));
        doc.put("DocNumber", "DOK/1");
        doc.put("DocCounter", Integer.valueOf(1));
        for (String total : new String[] {"TotalBrutto", "TotalToPay", "TotalNetto", "TotalDiscount", "DepositSold", "DepositReturned",
                "TotalPrepaid", "TotalBill", "ValueDiscount"}) {
            // Worked through: with an item, TotalBrutto, TotalToPay, TotalNetto, TotalPrepaid and
            // TotalBill get 10, while TotalDiscount, DepositSold, DepositReturned and
            // ValueDiscount get 0; without an item every total is 0.
            doc.put(total, withItem && total.startsWith("Total") && !total.equals("TotalDiscount") ? BigDecimal.TEN : BigDecimal.ZERO);
        }
        doc.put("DocItems", items);
        doc.put("BillInfo", new DataList(ValueType.STRUCT));
        doc.put("CurrencyInfo", new DataList(ValueType.STRUCT));
        return doc;
    }

    /**
     * A DocId is a two-part id of POS and receipt, and element [1] is the ReceiptId, as the refund
     * test's insert of (PosId 1, ReceiptId 99) and its id (1, 99) show. The number is concatenated
     * into the SQL, and querySingle reads the one row it selects.
     */
    private static DataRecord receipt(DbConnection3 db, ProductRef2 docId) {
        return DbConnectionFactory.querySingle(db, "SELECT Type, IsActive FROM Receipt WHERE ReceiptId = "
                + IdentifierFactories.create().getIntArrayValue(docId)[1], DbConnectionFactory.newParams(), null, false);
    }

    @Test
    void writesAPayInDocument() throws Exception {
        DbConnection3 db = open("payInDocument");
        // A pay-in with no lines and no payments; its stored Type must equal the code
        // docTypeToCode gives for PAY_IN.
        DataRecord payIn = DbLibDocument.createPayInDocument(document(false), null, DocumentFormulaType.PAY_IN, db, "", pos, shift, false);
        assertEquals(ReceiptDbLib.docTypeToCode(DocumentFormulaType.PAY_IN), receipt(db, payIn.getRef("DocId")).getInteger("Type").intValue());
    }

    @Test
    void writesADomesticReleaseWithItsLine() throws Exception {
        DbConnection3 db = open("domesticRelease");
        DataRecord release = DbLibDocument.createDomesticReleaseDocument(document(true), db, "", pos, shift, false);
        assertEquals(ReceiptDbLib.docTypeToCode(DocumentFormulaType.DOMESTIC_RELEASE),
                receipt(db, release.getRef("DocId")).getInteger("Type").intValue());
        // The document has exactly one line, so one ReceiptItem row shows the line was written
        // together with the header.
        assertEquals(1, DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ReceiptItem", DbConnectionFactory.newParams(), null,
                false).getInteger("N").intValue());
    }

    @Test
    void writesARefundTiedToItsReclamationAndCopiesItOut() throws Exception {
        DbConnection3 db = open("refundDocument");
        // The original receipt 99 on POS 1 must exist before the refund names it through
        // OriginalReceiptId.
        DbConnectionFactory.execute(db, "INSERT INTO Receipt (PosId, ReceiptId, Type, Creation, IsActive) VALUES (1, 99, 1, CURRENT_TIMESTAMP, 1)",
                DbConnectionFactory.newParams(), "", false);
        DataMap refund = document(true);
        // Reclamation 98 gets no row of its own here; only the link written for it is checked.
        refund.put("ReclamationId", ids.createIntArrayIdentifier(1, 98));
        refund.put("OriginalReceiptId", ids.createIntArrayIdentifier(1, 99));
        refund.put("OrgReceiptIsExternal", Boolean.FALSE);
        refund.put("ParagonZNIPdo450zl", Boolean.FALSE);
        refund.put("NrUnikatowyKasy", Boolean.FALSE);
        ProductRef2 docId = DbLibDocument.createRefundDocument(refund, db, "", pos, shift, false, null, ids, false, true, false).getRef("DocId");
        assertEquals(1, receipt(db, docId).getInteger("IsActive").intValue());
        // The refund's link to reclamation 98 is stored with Type 15.
        assertEquals(15, DbConnectionFactory.querySingle(db, "SELECT Type FROM ReceiptToReceipt WHERE ReceiptId2 = 98",
                DbConnectionFactory.newParams(), null, false).getInteger("Type").intValue());
        // copied out: the refund is deactivated
        DbLibDocument.copyReceiptDocument(docId, db, "", false, null, ids, false, true, false);
        // After copyReceiptDocument the same DocId reads IsActive 0, where it read 1 just before.
        assertEquals(0, receipt(db, docId).getInteger("IsActive").intValue());
    }

    @Test
    void importsAReceiptLinkedToItsSource() throws Exception {
        DbConnection3 db = open("importReceipt");
        // Imported with the source id (1, 50); the new receipt must be active and its one line
        // stored.
        DataRecord imported = ReceiptImporter.importReceipt(document(true), db, "", pos, ids.createIntIdentifier(2), shift, false,
                DocumentFormulaType.NON_CANCEL_RECEIPT, true, ids.createIntArrayIdentifier(1, 50));
        assertEquals(1, receipt(db, imported.getRef("docId")).getInteger("IsActive").intValue());
        assertEquals(1, DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ReceiptItem", DbConnectionFactory.newParams(), null,
                false).getInteger("N").intValue());
        // The link row that points at source receipt 50 carries Type 25.
        assertEquals(25, DbConnectionFactory.querySingle(db, "SELECT Type FROM ReceiptToReceipt WHERE ReceiptId = 50",
                DbConnectionFactory.newParams(), null, false).getInteger("Type").intValue());
    }

    @Test
    void importsASoldLineWithItsQuantity() throws Exception {
        DbConnection3 db = open("importSoldLine");
        ReceiptImporter.importReceipt(document(true), db, "", pos, ids.createIntIdentifier(2), shift, false,
                DocumentFormulaType.NON_CANCEL_RECEIPT, true, ids.createIntArrayIdentifier(1, 50));
        // compareTo rather than equals, so a stored scale such as 2.0000 still matches 2.
        assertEquals(0, new BigDecimal("2").compareTo(DbConnectionFactory.querySingle(db, "SELECT Quantity FROM ReceiptItem",
                DbConnectionFactory.newParams(), null, false).getDecimal("Quantity")));
    }

    @Test
    void readsBackTheTypeOfAStoredPackagingDocument() throws Exception {
        DbConnection3 db = open("packagingType");
        // The row is stored with the code docTypeToCode gives, and readDocTypeEnum must map that
        // code back to the same enum constant.
        DbConnectionFactory.execute(db, "INSERT INTO Receipt (PosId, ReceiptId, Type, Creation, IsActive) VALUES (1, 97, "
                + ReceiptDbLib.docTypeToCode(DocumentFormulaType.OBROT_OPAKOWANIAMI) + ", CURRENT_TIMESTAMP, 1)", DbConnectionFactory.newParams(), "", false);
        assertEquals(DocumentFormulaType.OBROT_OPAKOWANIAMI, DbLibDocument.readDocTypeEnum(db, ids.createIntArrayIdentifier(1, 97), false));
    }
}
