/*
 * Answers the two numbering questions of an invoice editor straight from the database through one
 * session: the highest day counter already used by a document type on a day, and the number format
 * configured for that type. Both run a single-row query with named parameters. Database, record
 * and date errors become ServiceException with the cause kept. Every product and stock member
 * throws UnsupportedOperationException, so this port suits only code that numbers documents.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.galnolix.pos72db.VatRateKey;

/**
 * The numbering data of back-office documents on the pcm72 database: the day counter
 * (Dok.KolejnyWDniu) last given to a document type and the number format of the type (Konfig group
 * PosNumeracja, name = the document kind + "_Format", as pcm72.DocumentQueries keeps it). It is the
 * data port of an invoice editor, which only numbers its documents: products and stock are not kept here.
 */
public class DocumentNumbers implements DataAccess {

    /**
     * The day is a half-open range from its midnight up to, but not including, the next midnight.
     */
    private static final String COUNTER_SQL = "SELECT MAX(KolejnyWDniu) AS LastCounter FROM Dok"
            + " WHERE TypDok = :type AND Data >= :dayStart AND Data < :dayEnd";
    private static final String FORMAT_SQL = "SELECT ParWartosc FROM Konfig WHERE ParGrupa = :g AND ParNazwa = :n";
    private static final String DEFAULT_FORMAT = "\\N";
    private static final int INVOICE_VAT = 31;

    private final DbConnection3 session;

    public DocumentNumbers(DbConnection3 session) {
        this.session = session;
    }

    // the last day counter of the document type on that day; 0 when there is none yet
    @Override
    public int getInventoryCount(int documentType, DatePeriod day) throws ServiceException {
        try {
            // Rebuilding the dates from year, month and day drops any time of day, so a day passed
            // as 14:30 still counts from that day's midnight.
            DatePeriod start = DateUtils.of(day.getYear(), day.getMonth(), day.getDay());
            DatePeriod end = DateUtils.of(day.getYear(), day.getMonth(), day.getDay() + 1);
            DataRecord rec = DbConnectionFactory.querySingle(session, COUNTER_SQL, Arrays.asList(
                    DbConnectionFactory.param("type", Integer.valueOf(documentType)),
                    DbConnectionFactory.param("dayStart", start.toTimestamp()),
                    DbConnectionFactory.param("dayEnd", end.toTimestamp())), null, false);
            // MAX over no rows gives a row without a value, so both a missing row and a null
            // maximum count as 0.
            return rec == null || !rec.hasValue("LastCounter") ? 0 : rec.getInteger("LastCounter").intValue();
        } catch (DbException | RecordException | DateException e) {
            // All three failure kinds are wrapped alike, keeping the original message.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    // the number format of the document type ("\N", the bare counter, when none is configured)
    @Override
    public String getInventoryTypeName(int documentType) throws ServiceException {
        // Type 31 is looked up under the enum constant's name and every other type under its
        // number as text; for example, type 5 reads the entry named 5_Format.
        String kind = documentType == INVOICE_VAT ? DataRequest.INVOICE_VAT.name() : String.valueOf(documentType);
        try {
            DataRecord rec = DbConnectionFactory.querySingle(session, FORMAT_SQL, Arrays.asList(
                    DbConnectionFactory.param("g", "PosNumeracja"), DbConnectionFactory.param("n", kind + "_Format")),
                    null, false);
            // A missing row or an empty value both fall back to the bare-counter format.
            return rec == null || !rec.hasValue("ParWartosc") ? DEFAULT_FORMAT : rec.getString("ParWartosc");
        } catch (DbException | RecordException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * One shared factory gives every unsupported member the same message.
     */
    private static UnsupportedOperationException notKept() {
        return new UnsupportedOperationException("products and stock are not kept by the document numbering");
    }

    /**
     * Each of these members throws on every call, whatever its arguments, so nothing about
     * products or stock is read or saved here.
     */
    public DataRecord saveProduct(DataRecord rec) { throw notKept(); }
    public DataRecord saveProductWithStock(DataRecord rec, ArrayList<StockEntry> stock) { throw notKept(); }
    public int getStockId() { throw notKept(); }
    public void saveBarcodeField(Integer componentRefId, Integer fieldId, Integer bcId, String bcValue) { throw notKept(); }
    public void lockProductStock(ProductRef2 prodId, Amount qty) { throw notKept(); }
    public DataRecord saveStock(DataRecord stockRec, Callback result) { throw notKept(); }
    public DataRecord createLine(DataRecord rec) { throw notKept(); }
    public DataRecord updateLine(DataRecord line) { throw notKept(); }
    public RecordCursor getStockHistory(ProductRef2 prodId, DatePeriod day) { throw notKept(); }
    public void deleteProduct(ProductRef2 prodId) { throw notKept(); }
    public DataRecord saveProductFull(DataRecord baseRec, ArrayList<StockEntry> stock, DataRecord line, DataRecord bc,
            DataRecord productCode, ProductRef2 barcodeId, ProductRef2 productCodeId, List<VatRateKey> prices) { throw notKept(); }
    public DatePeriod getLastUpdate(ProductRef2 prodId) { throw notKept(); }
    public ProductSummary getProductSummary(ProductRef2 prodId) { throw notKept(); }
    public void setProductPeriod(ProductRef2 prodId, DatePeriod startDate, DatePeriod endDate) { throw notKept(); }
    public void setTrackingCode(ProductRef2 prodId, String trackCode) { throw notKept(); }
    public TransferDocument createTransferDocument(ProductRef2 barcode, ProductRef2 productCode, ProductRef2 printId,
            RecordList productList, int tplId) { throw notKept(); }
}
