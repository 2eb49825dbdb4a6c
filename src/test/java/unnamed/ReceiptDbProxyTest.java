/*
 * Each test maps DataAccess2 method names to answers, wraps them in a ReceiptDbProxy with a
 * single-thread executor, and calls the proxy's own methods. The ids the answers return, together
 * with the list of engine calls, show which engine method each proxy method uses and in what
 * order. Failures are thrown as DatabaseException, so the tests can check which proxy methods
 * surface a StorageException and which do not.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// ReceiptDbProxy: each call runs one DataAccess2 call on a worker thread and waits for it; failures become StorageException.
class ReceiptDbProxyTest {

    /**
     * Lets an answer throw checked exceptions, which a plain Function could not.
     */
    interface Call {
        Object apply(Object[] args) throws Exception;
    }

    /**
     * The list is filled by engine in the order the engine is called. JUnit makes a new test
     * instance per test method, so the list starts empty in each test.
     */
    private final ArrayList<String> called = new ArrayList<String>();

    // A DataAccess2 answering only the named methods, recording each call.
    private DataAccess2 engine(HashMap<String, Call> calls) {
        // A method without an answer throws UnsupportedOperationException, so a proxy method that
        // reached an unexpected engine method fails the test instead of getting null.
        return (DataAccess2) Proxy.newProxyInstance(DataAccess2.class.getClassLoader(), new Class<?>[] {DataAccess2.class},
                (proxy, method, args) -> {
                    Call call = calls.get(method.getName());
                    if (call == null) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    called.add(method.getName());
                    return call.apply(args);
                });
    }

    /**
     * Distinct ids let an assertion tell which engine answer reached which document.
     */
    private static DataMap saved(int id) {
        DataMap r = new DataMap();
        r.put("ReceiptId", id);
        return r;
    }

    private ReceiptDbProxy proxy(HashMap<String, Call> calls) {
        // A single-thread executor runs the engine calls one at a time, in the order they are
        // submitted.
        return new ReceiptDbProxy(engine(calls), Executors.newSingleThreadExecutor());
    }

    @Test
    void savesSaleDocuments() throws Exception {
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("saveDocumentWithDate", a -> saved(1));
        calls.put("prepareDocument", a -> {
            DataRecord doc = (DataRecord) a[0];
            // The related receipt id 12 passed to saveCancelledDocument must appear in the record
            // sent to prepareDocument.
            assertEquals(Integer.valueOf(12), doc.getInteger("RelatedReceiptId"));
            return saved(2);
        });
        calls.put("writeCashTransfer", a -> saved(3));
        calls.put("writeCardTransfer", a -> null);
        calls.put("getDefaultReceiptItem", a -> saved(4));
        calls.put("writeExternalReceiptIssueCancellation", a -> {
            throw new DatabaseException("offline");
        });
        ReceiptDbProxy db = proxy(calls);

        PrintableDocumentHandle sale = new PrintableDocumentHandle(new DataMap());
        db.saveDocument(sale);
        assertEquals(Integer.valueOf(1), sale.getSaveResult().getInteger("ReceiptId"));
        PrintableDocumentHandle cancelled = new PrintableDocumentHandle(new DataMap());
        db.saveCancelledDocument(cancelled, 12, RelatedDocumentKind.RECEIPT, true);
        assertEquals(Integer.valueOf(2), cancelled.getSaveResult().getInteger("ReceiptId"));
        // storeDocument returns the writeCashTransfer answer (3). updateDocument uses
        // writeCardTransfer, and createNewDocument returns the getDefaultReceiptItem answer (4).
        assertEquals(Integer.valueOf(3), db.storeDocument(new DataMap()).getInteger("ReceiptId"));
        db.updateDocument(new DataMap());
        assertEquals(Integer.valueOf(4), db.createNewDocument().getInteger("ReceiptId"));

        // saveReceipt goes to writeExternalReceiptIssueCancellation, and its DatabaseException
        // comes back wrapped, kept as the cause.
        StorageException ex = assertThrows(StorageException.class,
                () -> db.saveReceipt(IdentifierFactories.create().createIntIdentifier(5)));
        assertTrue(ex.getCause() instanceof DatabaseException);
    }

    @Test
    void savesWarehouseReleasesByKind() throws Exception {
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("externalRelease", a -> {
            DataMap r = saved(10);
            // The nested ResultPayIn record becomes the pay-in document's own save result (11),
            // and the outer record becomes the release's (10).
            r.put("ResultPayIn", saved(11));
            return r;
        });
        calls.put("domesticRelease", a -> saved(20));
        calls.put("cancelDocument", a -> saved(30));
        calls.put("acceptUsedPackaging", a -> saved(40));
        calls.put("reopenDocument", a -> saved(50));
        ReceiptDbProxy db = proxy(calls);

        PrintableDocumentHandle wz = new PrintableDocumentHandle(new DataMap());
        PayInDocument payIn = new PayInDocument(new DataMap());
        db.saveDocumentWithRelated(wz, payIn);
        assertEquals(Integer.valueOf(10), wz.getSaveResult().getInteger("ReceiptId"));
        assertEquals(Integer.valueOf(11), payIn.getSaveResult().getInteger("ReceiptId"));
        PrintableDocumentHandle doc = new PrintableDocumentHandle(new DataMap());
        db.saveDomesticRelease(doc);
        // The same handle is saved four times, so only the last result, 50 from reopenDocument,
        // stays on it. The recorded call order ties the gift release to cancelDocument and the
        // debit note to reopenDocument.
        db.saveGiftRelease(doc);
        db.saveUsedPackagingReceipt(doc);
        db.saveDebitNote(doc);
        assertEquals(Integer.valueOf(50), doc.getSaveResult().getInteger("ReceiptId"));
        assertEquals("[externalRelease, domesticRelease, cancelDocument, acceptUsedPackaging, reopenDocument]",
                called.toString());
    }

    @Test
    void readsNumbersCountersAndFiscalDates() throws Exception {
        DatePeriod day = DateUtils.now();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        // Echoing arguments 2 and 3 shows that the POS number 3 and the last argument 1 are passed
        // through in that order.
        calls.put("readStringWithRetry", a -> "PA/" + a[2] + "/" + a[3]);
        calls.put("readCounter", a -> 41);
        calls.put("incrementCounter", a -> null);
        calls.put("nextDocumentNumber", a -> 7);
        calls.put("getDocumentDate", a -> day);
        calls.put("updateFiscalPrintInfo", a -> {
            // The record built from the FiscalPrintResult must carry receipt number 15, unique
            // number AB1 and SecondaryApplicable false.
            DataRecord info = (DataRecord) a[1];
            assertEquals(Integer.valueOf(15), info.getInteger("PrimaryReceiptNumber"));
            assertEquals("AB1", info.getString("PrimaryUniqueNumber"));
            assertEquals(Boolean.FALSE, info.getBoolean("SecondaryApplicable"));
            return null;
        });
        ReceiptDbProxy db = proxy(calls);

        assertEquals("PA/3/1", db.createDocumentNumber(DataRequest.RECEIPT, day, 3, 1));
        assertEquals(41, db.readDocumentCounter(DataRequest.RECEIPT, 3, day));
        db.incrementDocumentCounter(DataRequest.RECEIPT, 3, day, 1);
        assertEquals(7, db.readReceiptSystemNumber());
        // assertSame: the date object from getDocumentDate is returned as it is.
        assertSame(day, db.readLastDailyReportDate(1));
        db.updatePrintedReceiptInfo(IdentifierFactories.create().createIntIdentifier(9),
                new FiscalPrintResult(true, true, 15, 2, "AB1"), null, null);
        assertTrue(called.contains("incrementCounter"));
    }

    @Test
    void freezesBillsAndKeepsKitchenOrders() throws Exception {
        ProductRef2 order = IdentifierFactories.create().createIntIdentifier(8);
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("freezeReceiptEditorInDatabase", a -> null);
        calls.put("releaseFrozenBill", a -> null);
        calls.put("saveKitchenOrderNumber", a -> {
            assertEquals("K12", a[1]);
            return null;
        });
        calls.put("changeStatusForDocument", a -> null);
        calls.put("readAndroBillerFlag", a -> Boolean.TRUE);
        calls.put("clearAndroBillerFlag", a -> {
            throw new DatabaseException("locked");
        });
        ReceiptDbProxy db = proxy(calls);

        // Even though the engine answers null, freezeBill returns an object, and its editor is
        // null.
        assertEquals(null, db.freezeBill(new DataMap()).getEditor());
        db.releaseFrozenBill(order, false);
        // Both flag values reach releaseFrozenBill, as the two entries in the call list show.
        db.releaseFrozenBill(order, true);
        db.saveKitchenOrderNumber(order, "K12");
        db.setOrderStatus(order, 1);
        assertTrue(db.readEditFlag(order));
        // A failure while clearing the edit flag surfaces as a StorageException.
        assertThrows(StorageException.class, () -> db.clearEditFlag(order));
        assertEquals("[freezeReceiptEditorInDatabase, releaseFrozenBill, releaseFrozenBill, saveKitchenOrderNumber,"
                + " changeStatusForDocument, readAndroBillerFlag, clearAndroBillerFlag]", called.toString());
    }

    @Test
    void activatesByItemOnlyWhenProductActivationIsOn(@TempDir Path dir) throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("calculateAmount", a -> AmountFactory.of("1"));
        calls.put("updateLoyaltyPointsOnAccount", a -> AmountFactory.of("2"));
        ReceiptDbProxy db = proxy(calls);
        File ini = dir.resolve("pos.ini").toFile();
        // With ProductActivation=0 the call goes to calculateAmount (1). After the ini is
        // rewritten to 1 and reloaded, it goes to updateLoyaltyPointsOnAccount (2).
        Files.writeString(ini.toPath(), "[Application]\nProductActivation=0\n");
        AppSettings.setSettings(new Config(ini, null));
        ProductRef2 id = ids.createIntIdentifier(1);
        assertEquals(0, AmountFactory.of("1").compareTo(db.activateReceiptWithRules(id, AmountFactory.ONE, id, id)));
        Files.writeString(ini.toPath(), "[Application]\nProductActivation=1\n");
        AppSettings.setSettings(new Config(ini, null));
        assertEquals(0, AmountFactory.of("2").compareTo(db.activateReceiptWithRules(id, AmountFactory.ONE, id, id)));
    }

    @Test
    void listsDocumentsByKindAndKeepsTheShopInfo() throws Exception {
        DataMap shop = new DataMap();
        shop.put("Name", "Sklep");
        shop.put("Nip", "5260001246");
        HashMap<String, Call> calls = new HashMap<String, Call>();
        // The cursor from getRefundReceipts becomes a list whose first record is the one with id
        // 3.
        calls.put("getRefundReceipts", a -> RecordUtils.toCursor(java.util.Arrays.asList((DataRecord) saved(3))));
        calls.put("readShopInfo", a -> shop);
        calls.put("shopInfoWrite", a -> {
            assertEquals("Sklep", ((DataRecord) a[0]).getString("Name"));
            return null;
        });
        ReceiptDbProxy db = proxy(calls);

        DatePeriod day = DateUtils.now();
        assertEquals(Integer.valueOf(3), db.listRefunds(day, day).get(0).getInteger("ReceiptId"));
        // The shop record from readShopInfo becomes a CompanyRecord, and saveCompanyInfo writes it
        // back with its Name intact.
        CompanyRecord company = db.readCompanyInfo();
        assertEquals("5260001246", company.getNip());
        db.saveCompanyInfo(company);
        assertTrue(called.contains("shopInfoWrite"));
    }

    // A payment form saved takes the stored id, is read back by id; a failed delete is a StorageException; rules off only logs a failure.
    @Test
    void savesReadsPaymentFormsAndTurnsRulesOff() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap card = new DataMap();
        card.put("PaymentFormId", ids.createIntIdentifier(4));
        card.put("Type", Integer.valueOf(1));
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("writePaymentForm", a -> card);
        calls.put("readPaymentForm", a -> card);
        calls.put("deletePaymentFormById", a -> { throw new DatabaseException("in use"); });
        calls.put("refreshShiftParams", a -> { throw new DatabaseException("offline"); });
        ReceiptDbProxy db = proxy(calls);
        DataMap fresh = new DataMap();
        // The form starts with a null identifier. savePaymentForm replaces it with the id from the
        // record that writePaymentForm returns.
        fresh.put("PaymentFormId", ids.createNullIdentifier());
        fresh.put("Type", Integer.valueOf(1));
        PaymentForm form = AppContext2.toPaymentForm(fresh);
        db.savePaymentForm(form);
        assertEquals(0, form.getId().compareTo(ids.createIntIdentifier(4)));
        // Type 1 in the stored record is read back as the Printer constant at ordinal 1.
        assertEquals(Printer.values()[1], db.readPaymentForm(form.getId()).getType());
        assertThrows(StorageException.class, () -> db.deletePaymentForm(form.getId()));
        // refreshShiftParams throws, yet deactivateDiscountRules returns normally, unlike the
        // delete above.
        db.deactivateDiscountRules();
        // The list shows that each of the four proxy calls reached exactly one engine method.
        assertEquals("[writePaymentForm, readPaymentForm, deletePaymentFormById, refreshShiftParams]", called.toString());
    }
}
