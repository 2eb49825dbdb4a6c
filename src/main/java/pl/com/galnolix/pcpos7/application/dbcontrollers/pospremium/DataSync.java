package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.OperatorDao;
import pl.com.galnolix.pos72db.PaymentFormDao;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.ProductGroupDao;
import pl.com.galnolix.pos72db.TableInfo;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.AppContext;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.IdentifierFactory;
import unnamed.ReadException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.Callback;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.DbCommitException;
import unnamed.ConnectionException;
import unnamed.DbType;
import unnamed.DbException;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.DocSynchronizer;
import unnamed.InterruptedOperationException;
import unnamed.PosPremiumException;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.ReceiptType;

/**
 * <p>
 * Copies data between the POS databases.
 * </p>
 */
public class DataSync {

    /**
     * Writes every operator from the principal into the remote session with REGENERATEDATABASE.
     * DbException becomes a load error and DbCommitException a save error. Only the remote session
     * is closed on autoCommit; the principal stays open.
     */
    static void copyDocumentsToTarget(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote,
        String targetId, boolean finalizeJob, boolean autoCommit)
        throws DatabaseException, ConfigException {

        try {
            RecordCursor rsOperators = PosPremiumOperatorDb.readOperatorsList(sessionPrincipal, false, false);

            while (rsOperators.next()) {
                OperatorDao.writeOperator(sessionRemote, rsOperators.getRecord(), targetId, CurrencyWriteMode.REGENERATEDATABASE, finalizeJob, false);
            }
            rsOperators.close();
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (DbCommitException | ConnectionException e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (autoCommit) {
                sessionRemote.close();
            }
        }
    }

    /**
     * Brings the master data the controller writes to the central database (principal) to the local one
     * (remote), as copyDocumentsToTarget does the operators: each type's rows changed since its mark in the
     * local TableInfo ("Remote" and the table: the highest LastUpdate copied, as DocSynchronizer keeps
     * "RemoteReceipt"), written with REGENERATEDATABASE (the categories with SYNCHRONIZATION_WITH_CHECK, the
     * mode that writes their values too). VAT rates, units, groups and categories go before the products,
     * card formats and discount levels before the customers, whose cards come with them.
     */
    static void copyMasterDataToTarget(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote, String targetId)
        throws DatabaseException, ConfigException, ReadException {
        IdentifierFactory ids = PremiumRegistry.getDialect();
        CurrencyWriteMode mode = CurrencyWriteMode.REGENERATEDATABASE;
        boolean identity = sessionRemote.getDbType() == DbType.MS_SQL_SERVER;
        DatePeriod last;
        try {
            RecordCursor rs = VatRateDao.readSinceLastUpdate(sessionPrincipal, ids, false, since(sessionRemote, "VatRate"));
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                VatRateDao.save(rs.getRecord(), sessionRemote, targetId, mode, identity, false);
            }
            mark(sessionRemote, "VatRate", last);
            rs = UnitNameDao.readSinceLastUpdate(sessionPrincipal, ids, false, since(sessionRemote, "UnitName"));
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                UnitNameDao.save(rs.getRecord(), sessionRemote, targetId, mode, identity, false);
            }
            mark(sessionRemote, "UnitName", last);
            rs = ProductGroupDao.readProductGroupsSince(ids, sessionPrincipal, false, since(sessionRemote, "ProductGroup"));
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                ProductGroupDao.writeProductGroup(rs.getRecord(), sessionRemote, true, mode, false);
            }
            mark(sessionRemote, "ProductGroup", last);
            rs = CategoryDbFactory.readCategoriesSinceLastUpdate(sessionPrincipal, false, since(sessionRemote, "Category"), ids);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                CategoryDbFactory.writeCategory(rs.getRecord(), sessionRemote, targetId, CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK,
                        identity, ids, false);
            }
            mark(sessionRemote, "Category", last);
            rs = ProductDbAccess.readProductsChangedSince(ids, sessionPrincipal, false, since(sessionRemote, "Product"), null,
                    false, null, true, null, true, false, false);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                ProductDbAccess.writeProduct(asProductCard(rs.getRecord(), ids), sessionRemote, targetId, mode, identity, ids, false);
            }
            mark(sessionRemote, "Product", last);
            rs = CustomerCardFormatDb.readListSince(sessionPrincipal, since(sessionRemote, "CustomerCardFormat"), ids, false);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                CustomerCardFormatDb.writeFormat(sessionRemote, rs.getRecord(), mode, false, ids);
            }
            mark(sessionRemote, "CustomerCardFormat", last);
            rs = DiscountLevelDao.discountLevelReadSinceLastUpdate(sessionPrincipal, since(sessionRemote, "DiscountLevel"), false, ids);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                DiscountLevelDao.discountLevelWrite(sessionRemote, rs.getRecord(), mode, false, ids);
            }
            mark(sessionRemote, "DiscountLevel", last);
            rs = CustomerDataExchange.openCustomerDeltaCursor(sessionPrincipal, false, false, false, false, since(sessionRemote, "Customer"), ids);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                CustomerDataExchange.writeCustomerSync(withCards(rs.getRecord(), ids), sessionRemote, targetId, mode, false, ids, false, false,
                        AppContext.getLogger());
            }
            mark(sessionRemote, "Customer", last);
            rs = CurrencyDbFactory.readAllSince(ids, sessionPrincipal, false, false, since(sessionRemote, "Currency"));
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                CurrencyDbFactory.writeCurrency(rs.getRecord(), sessionRemote, targetId, mode, identity, false);
            }
            mark(sessionRemote, "Currency", last);
            rs = PaymentFormDao.readPaymentFormsSince(ids, sessionPrincipal, false, since(sessionRemote, "PaymentForm"), ids.createNullIdentifier(), false);
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                PaymentFormDao.writePaymentForm(ids, rs.getRecord(), sessionRemote, targetId, mode, identity, false);
            }
            mark(sessionRemote, "PaymentForm", last);
            rs = BarcodeFormatDbFactory.readBarcodeFormatsSince(sessionPrincipal, since(sessionRemote, "BarcodeFormat"));
            for (last = null; rs.next(); last = later(last, rs.getRecord())) {
                BarcodeFormatDbFactory.saveBarcodeFormat(rs.getRecord(), sessionRemote, targetId, mode, identity, false);
            }
            mark(sessionRemote, "BarcodeFormat", last);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    // the mark of the central table's rows copied to the local database
    private static DatePeriod since(DbConnection3 sessionRemote, String table) throws DbException {
        return TableInfo.getLastUpdate(sessionRemote, "Remote" + table, false);
    }

    // the higher of the mark and the row's LastUpdate
    private static DatePeriod later(DatePeriod last, DataRecord row) {
        DatePeriod rowLastUpdate = DateUtils.fromDate(row.getDate("LastUpdate"));
        return rowLastUpdate == null || last != null && last.compareTo(rowLastUpdate) >= 0 ? last : rowLastUpdate;
    }

    // keeps the mark when rows were copied
    private static void mark(DbConnection3 sessionRemote, String table, DatePeriod last) throws DbException {
        if (last != null) {
            TableInfo.setLastUpdate(sessionRemote, "Remote" + table, last, true, false);
        }
    }

    // the product row as ProductDbLib.writeProduct reads a product card: its prices (Price1..Price4) as
    // Price1Brutto..Price4Brutto, no package as the empty id
    private static DataRecord asProductCard(DataRecord product, IdentifierFactory ids) {
        DataMap card = new DataMap();
        for (int i = 1; i <= 4; i++) {
            card.put("Price" + i + "Brutto", product.getBigDecimal("Price" + i));
        }
        if (product.getRef("PackageId") == null) {
            card.put("PackageId", ids.createNullIdentifier());
        }
        return RecordUtils.merge(product, card);
    }

    // the customer's card rows (CustomerCard) as writeCustomerSync reads its Cards
    private static DataRecord withCards(DataRecord customer, IdentifierFactory ids) {
        DataList cards = new DataList(ValueType.STRUCT);
        RecordList rows = customer.getList("CustomerCard");
        for (int i = 0; i < rows.size(); i++) {
            DataRecord row = (DataRecord) rows.get(i);
            DataMap card = new DataMap();
            card.put("CustomerCardId", ids.createIntIdentifier(row.getInteger("CustomerCardId").intValue()));
            card.put("IsDeleted", Boolean.valueOf(row.getInteger("IsActive").intValue() != 1));
            card.put("Lock", Boolean.valueOf(Integer.valueOf(1).equals(row.getInteger("IsSuspended"))));
            card.put("Date", row.getDate("ValidUntil"));
            cards.add(RecordUtils.merge(row, card));
        }
        DataMap withCards = new DataMap();
        withCards.put("Cards", cards);
        return RecordUtils.merge(customer, withCards);
    }

    /**
	 * Copies OperatorShifts.
	 *
	 * @param sessionPrincipal working session.
	 * @param sessionRemote working session.
	 * @param targetId machine identifier.
	 * @param finalizeJob commit on finalize.
	 * @param autoCommit should close session after use.
	 * @throws ConfigLoadException on error.
	 * @throws ConfigSaveException on error.
	 */
    static void copyDbRecords(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote, String targetId, boolean finalizeJob, boolean autoCommit) throws DatabaseException, ConfigException, DbException {
        try {
            //retrieve all OperatorShifts not in Remote
            final RecordCursor toCopyList = OperatorShiftDb.queryShiftsSince(sessionPrincipal, OperatorShiftDb.getLastShiftStart(sessionRemote, false), false);

            while (toCopyList.next()) {
                    OperatorShiftDb.saveOperatorShift(sessionRemote, toCopyList.getRecord(), finalizeJob, false, false);
            }
            toCopyList.close();
        } finally {
            if (autoCommit) {
                sessionRemote.close();
            }
        }
    }


    /**
     * Copies the remaining OperatorShift records that are missing in the remote session.
     * @param sessionPrincipal working session.
     * @param sessionRemote working session.
     * @param targetId machine identifier.
     * @param finalizeJob commit on finalize.
     * @param autoCommit should close session after use.
     * @throws ConfigLoadException
     * @throws ConfigSaveException
     */
    static void copyDbRecordsBack(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote, String targetId, boolean finalizeJob, boolean autoCommit) throws DatabaseException, ConfigException, DbException {
        try {
            //retrieve all records not existing in Remote
            final RecordCursor toCopyList = OperatorShiftDb.loadSessionsSince(sessionPrincipal, OperatorShiftDb.getLastLogOn(sessionRemote, false), false);

            // and copy
            while (toCopyList.next()) {
                // Each row is written with both trailing flags false, the same as in
                // copyDbRecords.
                OperatorShiftDb.saveSession(sessionRemote, toCopyList.getRecord(), finalizeJob, false, false);
            }
            toCopyList.close();
        } finally {
            if (autoCommit) {
                sessionRemote.close();
            }
        }
    }

    /**
     * Copies POS records to the remote session unless the check query succeeds there.
     *
     * @param sessionPrincipal source session.
     * @param sessionRemote target session.
     * @param targetId machine identifier.
     * @param finalizeJob commit on finalize.
     * @param autoCommit should close session after use.
     */
    static void copyPrintersIfNewer(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote, String targetId, boolean finalizeJob, boolean autoCommit) throws DbException, DbCommitException, ConnectionException {

        try {
            RecordCursor rsOperators = PosDbOperator.listPos(sessionPrincipal, false, false, false);

            DataRecord rec = null;
            ArrayList<QueryParam2> params = null;
            while (rsOperators.next()) {
                rec = rsOperators.getRecord();

                params = new ArrayList<QueryParam2>();
                // na pozycji 1 parametr PrinterId
                params.add(DbConnectionFactory.param(1, PremiumRegistry.getDialect().getIntValue(rec.getRef("PrinterId"))));
                // na pozycji 2 parametr timestamp
                params.add(DbConnectionFactory.param(2, rec.getDate("LastUpdate")));

                // The check passes autoCommit false, so the remote session stays open for the
                // write that may follow.
                if (!hasNewerRecord(
                        sessionRemote,
                        "SELECT 1 FROM Pos" + " WHERE PosId= ? AND LastUpdate > ? ",
                        params, false)) {
                    PosDbOperator.writePos(sessionRemote, rec, targetId, CurrencyWriteMode.REGENERATEDATABASE, finalizeJob, false);
                }
            }
            rsOperators.close();
        } finally {
            if (autoCommit) {
                sessionRemote.close();
            }
        }
    }

    /**
     * Copies POS groups to the remote session unless the check query succeeds there.
     *
     * @param sessionPrincipal source session.
     * @param sessionRemote target session.
     * @param targetId identyfikator stanowiska
     * @param finalizeJob should commit
     * @param autoCommit determines if session closes after use
     */
    static void copyPosGroupsIfNewer(DbConnection3 sessionPrincipal,
        DbConnection3 sessionRemote, String targetId, boolean finalizeJob, boolean autoCommit)
        throws DatabaseException, ConfigException {

        try {
            RecordCursor rsOperators = PosConfigDb.posGroupsRead(sessionPrincipal, false, false);

            DataRecord rec = null;
            ArrayList<QueryParam2> params = null;
            while (rsOperators.next()) {
                rec = rsOperators.getRecord();

                params = new ArrayList<QueryParam2>();
                // na pozycji 1 parametr PosGroupId
                params.add(DbConnectionFactory.param(1, PremiumRegistry.getDialect().getIntValue(rec.getRef("PosGroupId"))));
                // na pozycji 2 parametr timestamp
                params.add(DbConnectionFactory.param(2, rec.getDate("LastUpdate")));

                if (!hasNewerRecord(
                        sessionRemote,
                        "SELECT 1 FROM PosGroup" + " WHERE PosGroupId= ? AND LastUpdate > ? ",
                        params, false)) {
                    PosConfigDb.posGroupWrite(sessionRemote, rec, targetId, CurrencyWriteMode.REGENERATEDATABASE, finalizeJob, false);
                }
            }
            rsOperators.close();
        } finally {
            if (autoCommit) {
                sessionRemote.close();
            }
        }
    }

    /**
	 *
	 * Determines whether remote session has newer record than local.
	 *
	 * @param sessionRemote session to check.
	 * @param querySql query to run.
	 * @param params parameters to be used.
	 * @param autoCommit should close remote session.
	 * @return true if the query ran without a database error.
	 */
	static boolean hasNewerRecord(DbConnection3 sessionRemote, String querySql,
        ArrayList<QueryParam2> params, boolean autoCommit) {
		// Only a DbException makes the result false. Rows returned are not inspected, and any
		// other exception propagates.
		boolean result = true;
		try {
			DbConnectionFactory.querySingle(sessionRemote, querySql, params, (QueryOptions) null, "Blad podczas sprawdzania czy jest mlodszy", autoCommit);
		} catch (DbException e) {
			result = false;
		}
		return result;
	}

    /**
     * Clears the alternative database and runs the recovery job in a separate thread, waiting for it to finish.
     */
    static void recoverData(Callback completionHandler, PosPremiumController controller, ProductRef2 procId) throws DatabaseException {

        // empty temporary data
        try {
            // A failed clear stops the whole operation before any worker thread is created.
            TableInfo.clear(controller.getAltDb().openSession(), true);
        } catch (DbException e) {
            throw new DatabaseException("Operacja przerwana", e);
        }

        // use separate thread for recover job
        if (completionHandler != null) {
            SyncTask updateDocuments = SyncTask.create(controller, false, completionHandler, procId);
            Thread work = new Thread(updateDocuments, "Odzyskiwanie danych");
            // One step below normal priority.
            work.setPriority(Thread.NORM_PRIORITY - 1);
            work.start();

            // sit here and wait for job to finish
            try {
                // Blocks the caller until the latch completes. An interruption is reported without
                // its cause.
                completionHandler.await();
            } catch (InterruptedOperationException e) {
                throw new DatabaseException("Operacja przerwana");
            }

            // be aware of exceptions ...
            if (updateDocuments.error != null) {

                // An error stored by the worker is rethrown here in the calling thread, only after
                // await has returned.
                throw updateDocuments.error;
            }
        }

    }

    /**
     * Clears the alternative database, copies the documents from the main database into it
     * and updates the document numbering.
     */
    static void rebuildDatabase(PosPremiumController controller, String target, boolean finalizeJob, boolean autoCommit, boolean rebuildDb) throws PosPremiumException, DatabaseException {

        // The dialect flags come from the backup database, yet they are passed to synchronize
        // calls between the main and alternative sessions.
        boolean isPostgreSql = controller.getBackupDb().getDbType() == DbType.POSTGRESQL;
        boolean isMsSql = controller.getBackupDb().getDbType() == DbType.MS_SQL_SERVER;

        ProductRef2 procedureId;
        // An initialized controller uses its cached id; otherwise getCurrency() supplies it.
        if (controller.isInitialized()) {
            procedureId = controller.getCachedRet();
        } else {
            procedureId = controller.getCurrency();
        }

        // empty the alternative database
        try {
            // The alternative database is emptied first, so afterwards it holds only what the
            // following calls write.
            TableInfo.clear(controller.getAltDb().openSession(), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }

        DocSynchronizer.synchronizeDocument(controller.getBackupDb().openSession(),
        controller.getAltDb().openSession(),
        procedureId,
        controller.getStation(),
        PremiumRegistry.getDialect(),
        isPostgreSql, isMsSql, true, false, rebuildDb);

        DocSynchronizer.synchronizeFiscalReport(controller.getBackupDb().openSession(),
                controller.getAltDb().openSession(),
                ReceiptType.RECEIPT,
                PremiumRegistry.getDialect(),
                isPostgreSql, isMsSql, true);

        try {
            // Here the alternative session is the first argument and the main session the second,
            // the reverse of the synchronize calls above. Formats are copied before counters.
            DocumentNumberFormats.copyFormats(controller.getAltDb().openSession(),
                    controller.getBackupDb().openSession(),
                    true, true);

            DocumentNumberFormats.copyCounters(controller.getAltDb().openSession(),
                    controller.getBackupDb().openSession(),
                    true, true);

        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

}
