/*
 * Drives DbLibDocument, ReceiptDao and SsDocumentStore against in-memory databases, one per test,
 * seeded as needed with Pos, PaymentForm and Currency rows. Most tests write a document through
 * the library, then read it back both through the library's own readers and through plain SQL on
 * Receipt, ReceiptPayment, ReceiptItem and ReceiptVat. The static setKeyResolver, setIdConverter,
 * setContext and setDocumentContext calls must come before the first use of the class they
 * configure. The sale helper builds the map processReceipt takes, and fake builds interface
 * objects that answer each getter from a name-to-value table.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.CurrencyPayment;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.PaymentEntry;
import unnamed.PaymentForm;
import unnamed.PaymentMethod;
import unnamed.Printer;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// A receipt with an item and a cash payment written through processReceipt and read back with buildReceipt;
// its payments and VAT rows changed; a frozen bill restored; the station-state document; cash transfers,
// document counters, activation, descriptions and the daily sales report.
class ReceiptWriteTest {

    @Test
    void writesReceiptWithChildRowsAndReadsItBack() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptWrite", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // POS 1 has Number 3; readReceiptForPrint reports that number as PosNumber further down.
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        // The sale's payment names PaymentFormId 1, and this is the only form in the table.
        con.createStatement().executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 0, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptWrite", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);

        DataMap receipt = sale(ids);
        // The returned DocId is a two-part id of POS and receipt; its first part equals the POS id
        // 1 passed here.
        DataRecord written = DbLibDocument.processReceipt(receipt, db, "", ids.createIntIdentifier(1), ids.createIntArrayIdentifier(4, 2),
                null, true, false, false, false, null, null, null);
        int[] docId = ids.getIntArrayValue(written.getRef("DocId"));
        assertEquals(1, docId[0]);
        // the receipt descriptions the POS writes beside it (ExtOperatorId;CardValidDate;SystemNumber;DocId;DateTime)
        con.createStatement().executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Ordinal, Description)"
                + " VALUES (1, " + docId[1] + ", 22, 0, 'null;null;null;0;0')");
        DataRecord read = DbLibDocument.buildReceipt(db, docId[0], docId[1], true);
        assertEquals(1, read.getList("DocItems").size());
        // compareTo, so the stored scale does not matter: 2 and 2.0000 compare equal.
        assertEquals(0, new BigDecimal("2").compareTo(((DataRecord) read.getList("DocItems").get(0)).getDecimal("Quantity")));
        // One payment written for the one cash entry of the sale.
        assertEquals(Integer.valueOf(1), DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ReceiptPayment",
                DbConnectionFactory.newParams(), null, false).getInteger("N"));
        // read for printing: the header with the stored items and the payments per currency
        ReceiptDao.setIdConverter(ids);
        DataRecord print = ReceiptDao.readReceiptForPrint(written.getRef("DocId"), false, db, false);
        assertEquals(3, print.getInteger("PosNumber").intValue());
        assertEquals(1, print.getList("DocItems").size());
        // The first currency entry is the sale's default currency, paid 10.00 in a single cash
        // form.
        DataRecord paidPln = (DataRecord) print.getList("CurrencyInfo").get(0);
        assertEquals(0, BigDecimal.TEN.compareTo(((DataRecord) paidPln.getList("PaymentForms").get(0)).getDecimal("Value")));

        // the payment changed to a card: the stored payments are replaced and the old ones kept as text
        PaymentForm card = fake(PaymentForm.class, "getId", ids.createIntIdentifier(2), "getType", Printer.CARD);
        PaymentEntry entry = fake(PaymentEntry.class, "getPaymentForm", card, "getValue", AmountFactory.of("10"),
                "getValueInCurrency", AmountFactory.of("10"), "getDescription", "");
        // getEntry answers the same entry whatever index is asked, so with getEntryCount 1 there
        // is one card payment of 10 at rate 1 and no change.
        CurrencyPayment paid = fake(CurrencyPayment.class, "getCurrencyId", ids.createIntIdentifier(1), "getRate", AmountFactory.ONE,
                "getTotal", AmountFactory.of("10"), "getTotalInCurrency", AmountFactory.of("10"), "getChange", AmountFactory.ZERO,
                "getChangeInCurrency", AmountFactory.ZERO, "getEntryCount", 1, "getEntry", entry);
        DbLibDocument.updatePaymentMethod(new PaymentMethod(java.util.Arrays.asList(paid)), written.getRef("DocId"), db, true, false);
        // The single payment row now carries PaymentFormId 2: the cash payment was replaced, not
        // added to.
        assertEquals(Integer.valueOf(2), DbConnectionFactory.querySingle(db, "SELECT PaymentFormId FROM ReceiptPayment",
                DbConnectionFactory.newParams(), null, false).getInteger("PaymentFormId"));
        // Description type 27 is where the replaced payments end up; only that its text is
        // non-empty is checked, not its layout.
        assertTrue(DbLibDocument.readReceiptDescriptionText(db, written.getRef("DocId"), 27, ids, false).length() > 0);

        // VAT rows written for the receipt and removed again
        DataMap vat = new DataMap();
        // Worked numbers: 8.13 net + 1.87 VAT = 10.00 gross at rate 23, the same sale as the
        // receipt.
        vat.put("VatRate", new BigDecimal("23"));
        vat.put("Netto", new BigDecimal("8.13"));
        vat.put("Vat", new BigDecimal("1.87"));
        vat.put("Brutto", new BigDecimal("10.00"));
        DataList vats = new DataList(ValueType.STRUCT);
        vats.add(vat);
        // Deleting first means the ReceiptVat query below finds exactly the one row written here.
        DbLibDocument.deleteVatRateInfo(written.getRef("DocId"), db, false);
        DbLibDocument.writeVatRateInfo(written.getRef("DocId"), vats, db, ids, false, false);
        assertEquals(0, new BigDecimal("1.87").compareTo(DbConnectionFactory.querySingle(db, "SELECT Vat FROM ReceiptVat",
                DbConnectionFactory.newParams(), null, false).getDecimal("Vat")));
    }

    // A sale of two items at 5.00 paid 10.00 in cash, as the POS hands it to processReceipt.
    private static DataMap sale(IdentifierFactory ids) {
        // The item's keys are the ones processReceipt reads for a line; the order in which they
        // are put does not matter to the map.
        DataMap item = new DataMap();
        item.put("ProductId", ids.createIntIdentifier(7));
        item.put("Quantity", new BigDecimal("2"));
        item.put("Price", new BigDecimal("5.00"));
        item.put("SellPrice", new BigDecimal("5.00"));
        item.put("BasePrice", new BigDecimal("5.00"));
        // 2 x 5.00 = 10.00 gross, matching the receipt's TotalBrutto and the cash payment.
        item.put("TotalBrutto", new BigDecimal("10.00"));
        item.put("TotalNetto", new BigDecimal("8.13"));
        item.put("TotalDiscount", BigDecimal.ZERO);
        item.put("VatRateValue", new BigDecimal("23"));
        item.put("ProductType", Integer.valueOf(0));
        for (String zero : new String[] {"VatRateTaxFree", "DiscountType", "IsReturn", "Storno"}) {
            item.put(zero, Integer.valueOf(0));
        }
        item.put("DiscountValue", BigDecimal.ZERO);
        item.put("PriceMin", new BigDecimal("5.00"));
        item.put("Barcode", "590");
        item.put("IsFuel", Boolean.FALSE);
        DataList items = new DataList(ValueType.STRUCT);
        items.add(item);
        DataMap form = new DataMap();
        // The form carries only id, Type and IsDeleted; its id 1 must match the PaymentForm row
        // each test inserts.
        form.put("PaymentFormId", ids.createIntIdentifier(1));
        form.put("Type", Integer.valueOf(0));
        form.put("IsDeleted", Boolean.FALSE);
        DataMap cash = new DataMap();
        cash.put("PaymentForm", form);
        cash.put("Value", new BigDecimal("10.00"));
        cash.put("ValueInCurrency", new BigDecimal("10.00"));
        cash.put("Description", "");
        DataList payments = new DataList(ValueType.STRUCT);
        payments.add(cash);
        DataMap pln = new DataMap();
        DataMap currency = new DataMap();
        currency.put("CurrencyId", ids.createIntIdentifier(1));
        // A single default currency at rate 1, so Total and TotalInCurrency are both 10.00 and the
        // change is zero.
        currency.put("IsDefaultCurrency", Boolean.TRUE);
        pln.put("Currency", currency);
        pln.put("Total", new BigDecimal("10.00"));
        pln.put("Change", BigDecimal.ZERO);
        pln.put("ChangeInCurrency", BigDecimal.ZERO);
        pln.put("TotalInCurrency", new BigDecimal("10.00"));
        pln.put("CurrencyRate", BigDecimal.ONE);
        pln.put("PaymentForms", payments);
        DataList currencies = new DataList(ValueType.STRUCT);
        currencies.add(pln);
        DataMap receipt = new DataMap();
        receipt.put("DateTime", new Date());
        receipt.put("OperatorId", ids.createIntIdentifier(2));
        receipt.put("TotalBrutto", new BigDecimal("10.00"));
        receipt.put("TotalNetto", new BigDecimal("8.13"));
        receipt.put("TotalDiscount", BigDecimal.ZERO);
        receipt.put("TotalToPay", new BigDecimal("10.00"));
        receipt.put("DocNumber", "PAR/1");
        receipt.put("DocCounter", Integer.valueOf(1));
        // Deposits, prepayment, bill and value discount are all zero, so the receipt totals reduce
        // to the one line.
        for (String zero : new String[] {"DepositSold", "DepositReturned", "TotalPrepaid", "TotalBill", "ValueDiscount"}) {
            receipt.put(zero, BigDecimal.ZERO);
        }
        receipt.put("DocItems", items);
        receipt.put("BillInfo", new DataList(ValueType.STRUCT));
        receipt.put("CurrencyInfo", currencies);
        return receipt;
    }

    @Test
    void rewritesAStoredReceiptAndReadsItForItsShiftAndAsAnInvoice() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptRewrite", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        con.createStatement().executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 0, 1)");
        // The only currency row, marked default and active with rate 1.
        con.createStatement().executeUpdate("INSERT INTO Currency (Name, Code, Rate, IsDefault, IsActive) VALUES ('Zloty', 'PLN', 1, 1, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptRewrite", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);
        ReceiptDao.setIdConverter(ids);
        ProductRef2 shift = ids.createIntArrayIdentifier(4, 2);
        DataMap receipt = sale(ids);
        // A discount of 1.50 on top of the sale, to check the stored amount keeps both decimals.
        receipt.put("TotalDiscount", new BigDecimal("1.50"));
        ProductRef2 docId = DbLibDocument.processReceipt(receipt, db, "", ids.createIntIdentifier(1), shift, null, true, false, false,
                false, null, null, null).getRef("DocId");
        int[] key = ids.getIntArrayValue(docId);
        // a receipt that was never frozen reads back without the frozen bill's description
        assertEquals(1, DbLibDocument.buildReceipt(db, key[0], key[1], true).getList("DocItems").size());
        // the discount keeps its grosze; the item is an ordinary line
        assertEquals(0, new BigDecimal("1.50").compareTo(Pos72Receipt.load(db, key[0], key[1], false).getTotalDiscount().toBigDecimal()));
        // The one line reads back with item type 0.
        assertEquals(0, ReceiptItem.readItems(db, key[0], key[1], false, false).get(0).getItemType().intValue());

        // rewritten by its DocId: a receipt the program wrote (State 1, not a frozen one) keeps its date
        Date stored = Pos72Receipt.load(db, key[0], key[1], false).getOperationDate().toDate();
        // With the returned DocId in the map, the next processReceipt rewrites the same receipt
        // instead of adding one.
        receipt.put("DocId", docId);
        // A different DateTime; the assertion after the rewrite shows it does not replace the
        // stored date of this receipt.
        receipt.put("DateTime", DateUtils.of(2026, 5, 4, 12, 30, 0).toDate());
        DbLibDocument.processReceipt(receipt, db, "", ids.createIntIdentifier(1), shift, null, true, false, false, false, null, null, null);
        assertEquals(stored, Pos72Receipt.load(db, key[0], key[1], false).getOperationDate().toDate());
        // read as the receipt of an invoice
        assertEquals(stored, DbLibDocument.readReceiptInvoiceInfoById(db, docId, false, false).getDate("Date"));
        // the receipts and the payments of its shift, by the same shift id
        assertTrue(ReceiptDao.readShiftReceipts(shift, db, false).next());
        RecordCursor payments = ReceiptDao.readShiftPayments(shift, db, false);
        assertTrue(payments.next());
        // The single payment reports Counter 1.
        assertEquals(1, payments.getRecord().getInteger("Counter").intValue());
    }

    @Test
    void freezesAReceiptAndRestoresIt() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:frozenBill", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "frozenBill", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);
        // the counters of this database, not those of a POS controller another test started (and closed)
        DbLibDocument.setDocumentContext(null);
        DataMap item = new DataMap();
        // Worked through: every item amount is 2 and every receipt total is 4, so the checks below
        // can tell item values from totals.
        for (String amount : new String[] {"Quantity", "Price", "SellPrice", "BasePrice", "TotalBrutto", "TotalNetto", "TotalDiscount",
                "DiscountValue", "PriceMin", "VatRateValue", "LoyaltyPointsPrice"}) {
            item.put(amount, new BigDecimal("2"));
        }
        for (String zero : new String[] {"Storno", "IsReturn", "ProductType", "DiscountType", "VatRateTaxFree"}) {
            item.put(zero, 0);
        }
        item.put("ProductId", ids.createIntIdentifier(7));
        item.put("VatRateId", ids.createIntIdentifier(3));
        DataList items = new DataList(ValueType.STRUCT);
        items.add(item);
        DataMap receipt = new DataMap();
        for (String total : new String[] {"ValueDiscount", "TotalBrutto", "TotalNetto", "DepositSold", "DepositReturned", "TotalToPay",
                "TotalBill", "TotalPrepaid"}) {
            receipt.put(total, new BigDecimal("4"));
        }
        receipt.put("FrozenDocId", ids.createNullIdentifier());
        receipt.put("OperatorId", ids.createIntIdentifier(2));
        // The table number is checked again on the restored bill.
        receipt.put("GastroTableNumber", 5);
        receipt.put("DocItems", items);
        // freezeReceipt takes a wrapper holding the receipt under Receipt and an Editor map, here
        // empty.
        DataMap data = new DataMap();
        data.put("Receipt", receipt);
        data.put("Editor", new DataMap());

        DataRecord frozen = DbLibDocument.freezeReceipt("pos", ids.createIntIdentifier(1), data, db, true, false);
        // The first frozen bill on this database gets DocCounter 1.
        assertEquals(1, frozen.getInteger("DocCounter").intValue());
        // the bills parked at a table count into the frozen totals of the operator and POS
        DataRecord totals = ReceiptDao.readFrozenReceiptsTotals(db, 2, 1);
        assertEquals(1, totals.getInteger("TotalFrozenReceiptCount").intValue());
        assertEquals(0, new BigDecimal("4").compareTo(totals.getDecimal("TotalFrozenReceiptBrutto")));
        // restored and taken off the list of frozen bills
        DataRecord restored = DbLibDocument.loadFrozenReceipt(db, false, 1, frozen.getInteger("ReceiptId"), true).getRecord("Receipt");
        assertEquals(1, restored.getList("DocItems").size());
        assertEquals(0, new BigDecimal("4").compareTo(restored.getDecimal("TotalToPay")));
        assertEquals(5, restored.getInteger("GastroTableNumber").intValue());
        // The frozen receipt's row is now inactive, and as the only Receipt row it is the one
        // querySingle reads.
        assertEquals(0, DbConnectionFactory.querySingle(db, "SELECT IsActive FROM Receipt", DbConnectionFactory.newParams(), null, false)
                .getInteger("IsActive").intValue());
    }

    @Test
    void savesTheStationStateWithItsTotalizersAndReadsItBack() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:stationState", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The only product row, so it has id 1, the ProductId the hose names.
        con.createStatement().executeUpdate("INSERT INTO Product (Name, ExternalId) VALUES ('ON', '9')");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "stationState", 30, ids).openSession();
        // SsDocumentStore keeps its own static context, set beside DbLibDocument's resolver.
        SsDocumentStore.setContext(ids);
        DbLibDocument.setKeyResolver(ids);
        DataMap hose = new DataMap();
        hose.put("ProductId", ids.createIntIdentifier(1));
        hose.put("ProductBarcode", "590");
        hose.put("ProductName", "ON");
        hose.put("Counter", new BigDecimal("1234.5"));
        DataList hoses = new DataList(ValueType.STRUCT);
        hoses.add(hose);
        DataMap state = new DataMap();
        state.put("DataSource", "dystrybutor");
        state.put("DocNumber", "SS 1");
        state.put("HoseTotalizers", hoses);
        // Checked before saving: with no document written today the answer is false, so the true
        // after the save comes from this write.
        assertFalse(SsDocumentStore.isAnySsDocumentWrittenThisDay(db, false));
        // The ReceiptId of the new row comes back and is used to read the document again.
        int receiptId = SsDocumentStore.saveSsDocument(state, ids.createIntIdentifier(2), ids.createIntIdentifier(1),
                ids.createIntArrayIdentifier(5, 0), "", db, true, false).getInteger("ReceiptId");
        assertTrue(SsDocumentStore.isAnySsDocumentWrittenThisDay(db, false));
        // Read by the two-part id built from 2, the first id given to saveSsDocument, and the
        // returned ReceiptId.
        DataRecord read = SsDocumentStore.readSsDocument(ids.createIntArrayIdentifier(2, receiptId), 2, db, false);
        assertEquals("SS 1", read.getString("DocNumber"));
        DataRecord counter = (DataRecord) read.getList("HoseTotalizers").get(0);
        // The counter is compared through its text form, so it matches 1234.5 whatever numeric
        // type it comes back as.
        assertEquals(0, new BigDecimal("1234.5").compareTo(new BigDecimal(counter.getValue("Counter").toString())));
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        // Answers come in pairs of a method name and its value; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException at answers[i + 1].
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        for (int i = 0; i < answers.length; i += 2) {
            map.put((String) answers[i], answers[i + 1]);
        }
        // The handler ignores the call's arguments and answers map.get of the method name. A
        // method not listed returns null, which throws NullPointerException where the return type
        // is primitive, and that includes hashCode on the proxy.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> map.get(m.getName()));
    }

    @Test
    void writesACashPayInAndRefusesTheSummaryOfAClosedSafe() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:cashTransfer", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 1, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "cashTransfer", 30, ids).openSession();
        ReceiptDao.setIdConverter(ids);
        DataMap payIn = new DataMap();
        payIn.put("OperatorId", ids.createIntIdentifier(5));
        payIn.put("DocCounter", 1);
        payIn.put("Date", new Date());
        payIn.put("DocFormattedNumber", "KP 1");
        payIn.put("TransferDirection", "in");
        payIn.put("CurrencyId", ids.createIntIdentifier(1));
        payIn.put("CurrencyRate", BigDecimal.ONE);
        payIn.put("TransferValue", new BigDecimal("50.00"));
        payIn.put("CurrencyValue", new BigDecimal("50.00"));
        // Saved under POS 2 and shift (8, 0); the result is checked through a join of Receipt and
        // ReceiptPayment.
        ReceiptDao.saveCashTransfer(db, ids.createIntIdentifier(2), ids.createIntArrayIdentifier(8, 0), payIn, "KP 1", false, true);
        DataRecord row = DbConnectionFactory.querySingle(db, "SELECT R.Type, R.ShiftId, P.Value, P.PaymentFormId FROM Receipt R"
                + " JOIN ReceiptPayment P ON P.ReceiptId = R.ReceiptId AND P.PosId = R.PosId", DbConnectionFactory.newParams(), null, false);
        // The saved pay-in has Type 3, and its ShiftId 8 is the first part of the shift id.
        assertEquals(3, row.getInteger("Type").intValue());
        assertEquals(8, row.getInteger("ShiftId").intValue());
        assertEquals(0, new BigDecimal("50").compareTo(row.getDecimal("Value")));
        // no safe-opening document yet: the safe counts as closed
        assertThrows(DbException.class, () -> ReceiptDao.readCashSafeSummary(db, false, false));
        // the safe opened with 100 and 30 paid out of it since: 70 in it
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        // Worked through: a type 21 opening of 100 at 08:00 and a type 24 pay-out of 30 at 09:00,
        // each with a payment row in form 1 and currency 1, leave 100 - 30 = 70 in the safe.
        st.executeUpdate("INSERT INTO Receipt (ReceiptId, PosId, Type, Creation, TotalToPay, IsActive) VALUES"
                + " (11, 1, 21, '2026-05-04 08:00:00', 100, 1), (12, 1, 24, '2026-05-04 09:00:00', 30, 1)");
        st.executeUpdate("INSERT INTO ReceiptPayment (PosId, ReceiptId, CurrencyId, PaymentFormId, [Value], ValueInCurrency)"
                + " VALUES (1, 11, 1, 1, 100, 100), (1, 12, 1, 1, 30, 30)");
        DataRecord safe = ReceiptDao.readCashSafeSummary(db, false, false);
        // Both the total and the one per-form value come to 70.
        assertEquals(0, new BigDecimal("70").compareTo(safe.getDecimal("TotalValue")));
        assertEquals(0, new BigDecimal("70").compareTo(((DataRecord) safe.getList("PaymentValues").get(0)).getDecimal("Value")));
    }

    @Test
    void countsDocumentsActivatesThemAndKeepsTheirDescriptions() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:docCounters", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // One inactive Receipt with an empty DocNr, the only row, later addressed as (1, 1).
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, IsActive) VALUES (1, 8, '', 0)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "docCounters", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);
        DatePeriod day = DateUtils.now();
        // The counter for type 21 starts at 1 and rises by one per call within the same day.
        assertEquals(1, DbLibDocument.allocateDocumentCounter(21, day, db, true, false));
        assertEquals(2, DbLibDocument.allocateDocumentCounter(21, day, db, true, false));
        // safe pay-ins (23) share the counter of safe openings (21); pay-outs (24) have their own
        assertEquals(3, DbLibDocument.allocateDocumentCounter(23, day, db, true, false));
        // Type 24 starts its own count at 1, while type 23 continued type 21's count at 3.
        assertEquals(1, DbLibDocument.allocateDocumentCounter(24, day, db, true, false));

        ProductRef2 receipt = ids.createIntArrayIdentifier(1, 1);
        // activateDocument sets IsActive 1 and writes the given number into DocNr.
        DbLibDocument.activateDocument(receipt, "PA 9", db);
        DataRecord row = DbConnectionFactory.querySingle(db, "SELECT IsActive, DocNr FROM Receipt", DbConnectionFactory.newParams(), null, false);
        assertEquals(1, row.getInteger("IsActive").intValue());
        assertEquals("PA 9", row.getString("DocNr"));
        // typed descriptions of the receipt: a long text is kept whole, a deleted type is gone
        String note = "uwaga ".repeat(60);
        DbLibDocument.writeReceiptDescription(db, receipt, null, 17, note, true, false);
        DbLibDocument.writeReceiptDescription(db, receipt, null, 60, "x", true, false);
        assertEquals(note, DbLibDocument.readReceiptDescriptionText(db, receipt, 17, ids, false));
        DbLibDocument.deleteReceiptDescription(db, receipt, 60, ids, false);
        // After deleting type 60, only type 17 remains.
        assertEquals(1, DbLibDocument.readReceiptDescriptions(db, receipt, ids, false).size());
        // deactivateDocument undoes the activation above, setting IsActive back to 0.
        DbLibDocument.deactivateDocument(receipt, db);
        assertEquals(0, DbConnectionFactory.querySingle(db, "SELECT IsActive FROM Receipt", DbConnectionFactory.newParams(), null, false)
                .getInteger("IsActive").intValue());
    }

    @Test
    void sumsTheDaysSalesOfActiveFinishedReceipts() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:dailyReport", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        // two finished sales and one still pending
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, IsActive, IsPending, OperationDate, TotalBrutto, DepositSold, DepositReturned,"
                + " TotalBill, TotalPrePaid, TotalDiscount, ValueDiscount) VALUES (1, 1, 1, 0, '2026-05-04 10:00:00', 10, 1, 0, 0, 0, 0, 0),"
                + " (1, 1, 1, 0, '2026-05-04 12:00:00', 20, 0, 0, 0, 0, 0, 0), (1, 1, 1, 1, '2026-05-04 13:00:00', 50, 0, 0, 0, 0, 0, 0)");
        // Item quantities: receipt 1 has 2, receipt 2 has 1 + 3, and the pending receipt 3 has 9.
        st.executeUpdate("INSERT INTO ReceiptItem (PosId, ReceiptId, Quantity) VALUES (1, 1, 2), (1, 2, 1), (1, 2, 3), (1, 3, 9)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "dailyReport", 30, IdentifierFactories.create()).openSession();
        // The period covers the whole of 2026-05-04, the date of all three receipts.
        RecordCursor day = ReceiptDao.readDailySummary(DateUtils.of(2026, 5, 4, 0, 0, 0), DateUtils.of(2026, 5, 4, 23, 59, 59), null, db, false);
        assertTrue(day.next());
        // deposits sold count into the total; the pending receipt stays out
        assertEquals(0, AmountFactory.of("31").compareTo(AmountFactory.of(day.getRecord().getDecimal("TotalBrutto"))));
        assertEquals(2, day.getRecord().getInteger("ReceiptCount").intValue());
        assertEquals(0, AmountFactory.of("6").compareTo(AmountFactory.of(day.getRecord().getDecimal("ReceiptItemsQuantity"))));
    }

    @Test
    void previewsTheNextNumberFromTheDefaultFormatWithoutCounting() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:docNumbers", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "docNumbers", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);
        // the counters of this database, not those of a POS controller another test started
        DbLibDocument.setDocumentContext(null);
        // no stored format: the built-in ones; an invoice with a tax id gets its own
        assertEquals("ZWPAR/\\r/\\N", DbLibDocument.documentNumberFormat(db, DocumentFormulaType.RECEIPTREFUND, 0, false));
        assertEquals("\\BFVKLN/\\r/\\N", DbLibDocument.documentNumberFormat(db, DocumentFormulaType.INVOICEFORRECEIPT, 2, false));
        DatePeriod day = DateUtils.of(2026, 5, 4, 10, 0, 0);
        // One counter of type 8 is allocated for this day before the preview.
        assertEquals(1, DbLibDocument.allocateDocumentCounter(8, day, db, true, false));
        String next = DbLibDocument.generateDocNumberWithoutInc(db, 3, 1, DocumentFormulaType.RECEIPTREFUND, 0, day);
        // The expected number ends in 2, one past the counter of 1 just allocated.
        assertEquals("ZWPAR/26/2", next);
        // A second preview gives the same number, so generateDocNumberWithoutInc leaves the
        // counter where it was.
        assertEquals(next, DbLibDocument.generateDocNumberWithoutInc(db, 3, 1, DocumentFormulaType.RECEIPTREFUND, 0, day));
    }

    @Test
    void listsActivePayInsAndOutsAndReadsAReceiptById() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptList", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // a pay-in and a pay-out; an inactive pay-out, a pending pay-in and a sale left out of the list
        con.createStatement().executeUpdate("INSERT INTO Receipt (ReceiptId, PosId, Type, IsActive, IsPending, TotalToPay, Creation) VALUES"
                + " (1, 1, 3, 1, 0, 5, getdate()), (2, 1, 4, 1, null, 6, getdate()), (3, 1, 4, 0, 0, 7, getdate()),"
                + " (4, 1, 3, 1, 1, 8, getdate()), (5, 1, 1, 1, 0, 9, getdate())");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptList", 30, ids).openSession();
        ReceiptDao.setIdConverter(ids);
        // readReceiptById reads row (1, 5) whatever its type: the sale's TotalToPay of 9.
        assertEquals(0, new BigDecimal("9").compareTo(ReceiptDao.readReceiptById(ids.createIntArrayIdentifier(1, 5), db, false).getDecimal("TotalToPay")));
        // The PAY_IN list takes in both type 3 and type 4 rows that are active and not pending,
        // with IsPending 0 or null. Rows 1 and 2 qualify, while inactive row 3, pending row 4 and
        // the type 1 sale in row 5 stay out.
        RecordCursor list = ReceiptDao.readReceiptList(db, DocumentFormulaType.PAY_IN, null, null, null, null, null, null);
        int n = 0;
        // The cursor is walked with next() alone, counting its rows.
        while (list.next()) {
            n++;
        }
        assertEquals(2, n);
    }
}
