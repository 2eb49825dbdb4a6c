/*
 * Stores and loads station-state documents: a Receipt row of type 1019, two descriptions holding
 * tank and hose totalizer readings, and one ReceiptItem row per distinct product. saveSsDocument
 * writes these in that order inside an optional transaction. readSsDocument reads the receipt, its
 * products and its descriptions back, and parses each description with TotalizerBuilder against
 * the product list. Every identifier conversion goes through the static IdentifierFactory set by
 * setContext, which must be set before any read or write. Within those two methods, inner calls
 * pass false for their commit or release flags, so only the outer method commits, rolls back or
 * releases the session.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.ConfigException3;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.ValueType;

public class SsDocumentStore {

    /**
     * Shared by every method in the class; it stays null until setContext is called, so identifier
     * conversion fails before that.
     */
    private static IdentifierFactory context = null;

    static IdentifierFactory getContext() {
        return context;
    }

    public static void setContext(IdentifierFactory context) {
        SsDocumentStore.context = context;
    }

    /**
     * Wraps the session's checked exception in ConnectionException so callers handle one exception
     * type.
     */
    private static void beginTransaction(DbConnection3 session) throws ConnectionException {
        try {
            session.beginTransaction();
        } catch (ConnectionException2 e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Commit failures are printed and swallowed, so the caller carries on as if the commit had
     * succeeded.
     */
    private static void commitQuietly(DbConnection3 session) {
        try {
            session.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike commitQuietly, both failure kinds are rethrown as ConnectionException.
     */
    private static void commit(DbConnection3 session) throws ConnectionException {
        try {
            session.commit();
        } catch (SQLException e) {
            throw new ConnectionException(e.getMessage(), e);
        } catch (ConnectionException2 e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Rollback errors are printed and swallowed, so the exception the caller is already handling
     * is the one that propagates.
     */
    private static void rollbackQuietly(DbConnection3 session) {
        try {
            session.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholders 1 to 8 are filled in order by saveSsDocument; LastUpdate and Creation come from
     * the database clock, PrinterStatus and IsPending are set to 0, and IsActive to 1.
     */
    private static String insertReceiptSql() {
        return "INSERT INTO Receipt (PosId, OperationDate, OperatorId, ShiftId, CustomerCard, Type, DocNr, LastUpdate, Creation, PrinterStatus, IsActive, DocCounter, IsPending) "
                + "values(?,?,?,?,?,?,?, getDate(), getDate(),0,1,?,0)"
                ;
    }

    private static String selectReceiptSql() {
        return "SELECT Receipt.DocNr as DocNumber, Receipt.CustomerCard as DataSource, Receipt.OperationDate as DateTime, "
                + "Receipt.PosId as PosId, Receipt.ReceiptId as SystemNumber, Operator.ExternalId as OperatorExtId, Receipt.LastUpdate as LastUpdate, Receipt.Type as Type "
                + "FROM Receipt left join Operator on (Operator.OperatorId=Receipt.OperatorId) where Receipt.PosId = ? and Receipt.ReceiptId = ?"
                ;
    }

    /**
     * Barcode is left-joined, so a product with several barcodes yields several rows and one
     * without a barcode yields a row with a null code.
     */
    private static String selectProductsSql() {
        return "Select Product.Name as ProductName, Product.ProductId, product.ExternalId as ProductExternalId, Barcode.Code as ProductBarcode, Product.PricePurchaseNetto as Price1 "
                + "from Product left join Barcode on(Product.ProductId=Barcode.ProductId) "
                + "where Product.ProductId in (select ProductId from ReceiptItem where PosId = ? and receiptId = ?)"
                ;
    }

    private static String selectCreationSql() {
        // Type 1019 matches the value saveSsDocument writes, and BETWEEN includes both bounds.
        return "SELECT Creation from Receipt where Type = 1019 and Creation between ? and ?";
    }

    private static String insertReceiptItemSql() {
        return "INSERT INTO ReceiptItem (PosId, ReceiptId, ProductId, Barcode) values (?,?,?,?)";
    }


    public static boolean isAnySsDocumentWrittenThisDay(DbConnection3 session, boolean doCommit) throws DbException {

        boolean answer = false;

        ArrayList queryParams = new ArrayList();
        RecordCursor source = null;

        try {

            DatePeriod period = DateUtils.now().dateOnly(); // from midnight: "this day"

            // the following day, upper bound of the range
            DatePeriod date = DateUtils.now();
            // The upper bound is a fresh now() value given today's year and month and the day plus
            // one.
            date.setDate(period.getYear(), period.getMonth(), period.getDay() + 1);

            queryParams.add(DbConnectionFactory.param(1, period.toDate()));
            queryParams.add(DbConnectionFactory.param(2, date.toDate()));
            source = DbConnectionFactory.query(session, selectCreationSql(), queryParams, (QueryOptions) null, doCommit);

            // One row is enough for true; the cursor is closed in the finally block whether or not
            // the query fails.
            if (source.next()) {
                answer = true;
            }

        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.isAnySSDocumentThisDayWritten ", ex);
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.isAnySSDocumentThisDayWritten ", ex);
        } finally {
            if (source != null) {
                source.close();
            }
        }

        return answer;
    }

    public static DataRecord readSsDocument(ProductRef2 pumpId, int stationId, DbConnection3 session, boolean doCommit) throws DbException {

        try {

            // pumpId resolves to the PosId and ReceiptId of the receipt, while the PosId in the
            // answer is taken from stationId rather than from the row.
            DataRecord source = SsDocumentStore.readSsDocumentReceipt(pumpId, session, getContext(), false);
            ArrayList<ProductEntry> products = SsDocumentStore.readSsDocumentItems(pumpId, session, getContext(), false);

            RecordList recordTankTotalizers = DbLibDocument.readReceiptDescriptions(session, pumpId, getContext(), false);

            RecordList hoseTotalizers = new DataList(ValueType.STRUCT);
            RecordList tankTotalizers = new DataList(ValueType.STRUCT);

            // Type 0 descriptions are parsed as hose totalizers and type 1 as tank totalizers;
            // other types are ignored. If a type repeats, only the last one is kept, and if a type
            // is absent its empty list from above is returned.
            for (int i = 0; i < recordTankTotalizers.size(); i++) {

                DataRecord totalizerReading = (DataRecord) recordTankTotalizers.get(i);

                if (totalizerReading.getInteger("type").intValue() == 0) {

                    hoseTotalizers = TotalizerBuilder.parseHoseTotalizers(totalizerReading.getString("description"), products);
                    
                } else if (totalizerReading.getInteger("type").intValue() == 1) {

                    tankTotalizers = TotalizerBuilder.parseTankTotalizers(totalizerReading.getString("description"), products);
                }
            }

            DataMap answer = new DataMap();
            answer.put("DocNumber", source.getString("DocNumber"));
            answer.put("DataSource", source.getString("DataSource"));
            answer.put("DateTime", source.getDate("DateTime"));
            answer.put("PosId", stationId);
            answer.put("OperatorExtId", source.getString("OperatorExtId"));
            answer.put("SystemNumber", source.getInteger("SystemNumber"));
            answer.put("TankTotalizers", tankTotalizers);
            answer.put("HoseTotalizers", hoseTotalizers);

            answer.put("LastUpdate", source.getDate("LastUpdate"));
            answer.put("Type", source.getInteger("Type"));

            return answer;

        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.readSSDocumentById ", ex);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.readSSDocumentById ", ex);
        } finally {
            if (doCommit) {
                session.release();
            }
        }
    }

    public static DataRecord saveSsDocument(DataRecord source, ProductRef2 pumpId, ProductRef2 siteId, ProductRef2 operatorId, String userName, DbConnection3 session, boolean newTransaction, boolean doCommit) throws DbException, ConnectionException {

        try {

            // period fixes the date used to allocate the document counter; the OperationDate
            // parameter takes a separate now() value.
            DatePeriod period = DateUtils.now();

            if (newTransaction) {
                beginTransaction(session);
            }

            // The counter is allocated before the insert so it can be stored in the DocCounter
            // column.
            int stockId = DbLibDocument.allocateDocumentCounter(ReceiptDbLib.docTypeToCode(DocumentFormulaType.STAN_STACJI), period, session, false, false);

            ArrayList namedParams = new ArrayList();
            namedParams.add(DbConnectionFactory.param(1, getContext().getIntValue(pumpId)));
            namedParams.add(DbConnectionFactory.param(2, DateUtils.now()));
            namedParams.add(DbConnectionFactory.param(3, getContext().getIntValue(siteId)));
            // Only the first int of the operator identifier is stored as OperatorId.
            namedParams.add(DbConnectionFactory.param(4, getContext().getIntArrayValue(operatorId)[0]));
            namedParams.add(DbConnectionFactory.param(5, source.getString("DataSource")));
            namedParams.add(DbConnectionFactory.param(6, 1019));
            namedParams.add(DbConnectionFactory.param(7, source.getString("DocNumber")));
            namedParams.add(DbConnectionFactory.param(8, stockId));

            // The int returned by execute becomes the ReceiptId under which the descriptions and
            // items below are written. Tank readings use description type 1 and hose readings type
            // 0, the codes readSsDocument uses to tell them apart.
            int receiptId = DbConnectionFactory.execute(session, insertReceiptSql(), namedParams, userName, false);

            // do wprowadzenia stanu zbiornikow
            DbLibDocument.writeReceiptDescription(session, getContext().createIntArrayIdentifier(getContext().getIntValue(pumpId), receiptId), null, 1, TotalizerBuilder.formatTankTotalizers(source), false, false);

            // do wprowadzenia stanu licznikow dystrybutorow
            DbLibDocument.writeReceiptDescription(session, getContext().createIntArrayIdentifier(getContext().getIntValue(pumpId), receiptId), null, 0, TotalizerBuilder.formatHoseTotalizers(source), false, false);

            // pozycje dokumentu
            SsDocumentStore.writeReceiptItems(source, receiptId, getContext().getIntValue(pumpId), session, false, false);

            // A ConnectionException from commit is not among the caught types, so it propagates
            // directly without a rollback attempt here.
            if (newTransaction) {
                commit(session);
            }

            DataMap answer = new DataMap();
            answer.put("ReceiptId", receiptId);

            return answer;

        } catch (RecordException ex) {
            // Rolls back only when this method began the transaction; otherwise the caller owns
            // it. The error is then rewrapped.
            ex.printStackTrace();
            if (newTransaction) {
                rollbackQuietly(session);
            }
            throw new DbException("TDbLibSSDocument.saveSSDocument ", ex);
        } catch (DbException ex) {
            ex.printStackTrace();
            if (newTransaction) {
                rollbackQuietly(session);
            }
            throw new DbException("TDbLibSSDocument.saveSSDocument ", ex);
        }
    }

    private static DataRecord readSsDocumentReceipt(ProductRef2 pumpId, DbConnection3 session, IdentifierFactory context, boolean doCommit) throws DbException {
        DataRecord source = null;
        ArrayList namedParams = new ArrayList();

        try {
            // The id must resolve to at least two ints: PosId, then ReceiptId.
            int keys[] = context.getIntArrayValue(pumpId);
            namedParams.add(DbConnectionFactory.param(1, keys[0]));
            namedParams.add(DbConnectionFactory.param(2, keys[1]));

            return DbConnectionFactory.querySingle(session, selectReceiptSql(), namedParams, (QueryOptions) null, "", doCommit);

        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.readSSDocumentReceiptById ", ex);
        } catch (DbException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.readSSDocumentReceiptById ", ex);
        }
    }

    private static ArrayList<ProductEntry> readSsDocumentItems(ProductRef2 pumpId, DbConnection3 session, IdentifierFactory context, boolean doCommit) throws DbException {

        ArrayList namedParams = new ArrayList();
        ArrayList<ProductEntry> productsList = new ArrayList<ProductEntry>();
        RecordCursor source = null;
        try {
            int keys[] = context.getIntArrayValue(pumpId);
            namedParams.add(DbConnectionFactory.param(1, keys[0]));
            namedParams.add(DbConnectionFactory.param(2, keys[1]));

            source = DbConnectionFactory.query(session, selectProductsSql(), namedParams, (QueryOptions) null, doCommit);

            // Rows are deduplicated by ProductId with a linear scan; the first row seen for a
            // product wins, so of several barcodes only one is kept.
            while (source.next()) {
                DataRecord row = source.getRecord();
                boolean toAdd = true;
                for (int i = 0; i < productsList.size(); i++) {
                    if (productsList.get(i).getProductId() == row.getInteger("ProductId").intValue()) {
                        toAdd = false;
                    }
                }
                if (toAdd) {
                    // ProductExternalId is parsed with Integer.valueOf, so a null or non-numeric
                    // value throws NumberFormatException, which is not wrapped as DbException.
                    productsList.add(new ProductEntry(
                            row.getInteger("ProductId").intValue(),
                            Integer.valueOf(row.getString("ProductExternalId")).intValue(),
                            row.getString("ProductBarcode"),
                            row.getString("ProductName"),
                            row.getAmount("Price1")
                    ));
                }
            }

        } catch (RecordException ex) {
            ex.printStackTrace();
            throw new DbException("TDbLibSSDocument.readSSDocumentReceiptItemById ", ex);
        } finally {
            if (source != null) {
                source.close();
            }
        }

        return productsList;
    }

    private static void writeReceiptItems(DataRecord source, int receiptId, int posId, DbConnection3 session, boolean newTransaction, boolean doCommit) throws DbException, ConnectionException {

        ArrayList<ProductEntry> productList = new ArrayList<ProductEntry>();

        try {

            // Products are taken from the hose totalizer records, one entry per distinct
            // ProductId, in first-seen order.
            RecordList hoses = source.getList("HoseTotalizers");

            for (int counter = 0; counter < hoses.size(); counter++) {

                DataRecord hose = (DataRecord) hoses.get(counter);

                boolean toAdd = true;
                for (int i = 0; i < productList.size(); i++) {
                    if (productList.get(i).getProductId() == getContext().getIntValue(hose.getRef("ProductId"))) {
                        toAdd = false;
                        break;
                    }
                }

                if (toAdd) {
                    productList.add(new ProductEntry(getContext().getIntValue(hose.getRef("ProductId")), hose.getString("ProductBarcode"), hose.getString("ProductName")));
                }

            }

            // The transaction starts only after the list is built, so only the inserts run inside
            // it; saveSsDocument passes false here so the inserts join its own transaction.
            if (newTransaction) {
                beginTransaction(session);
            }

            // One ReceiptItem row per distinct product, with the barcode from the first hose that
            // named it.
            for (int i = 0; i < productList.size(); i++) {

                ArrayList namedParams = new ArrayList();
                namedParams.add(DbConnectionFactory.param(1, posId));
                namedParams.add(DbConnectionFactory.param(2, receiptId));
                namedParams.add(DbConnectionFactory.param(3, productList.get(i).getProductId()));
                namedParams.add(DbConnectionFactory.param(4, productList.get(i).getBarcode()));
                DbConnectionFactory.execute(session, insertReceiptItemSql(), namedParams, "", doCommit);

            }

            if (newTransaction) {
                // Commit errors are swallowed here through commitQuietly, unlike saveSsDocument,
                // which rethrows them through commit.
                commitQuietly(session);
            }

        } catch (RecordException ex) {
            ex.printStackTrace();
            if (newTransaction) {
                rollbackQuietly(session);
            }
            throw new DbException("TDbLibSSDocument.receiptItemForSSDocumentWrite ", ex);
        } catch (DbException ex) {
            ex.printStackTrace();
            if (newTransaction) {
                rollbackQuietly(session);
            }
            throw new DbException("TDbLibSSDocument.receiptItemForSSDocumentWrite ", ex);
        }
    }

    private static String toYesNo(boolean value) {
        if (value) {
            return "Y";
        } else {
            return "N";
        }
    }

}
