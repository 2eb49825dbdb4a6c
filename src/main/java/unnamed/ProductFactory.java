/*
 * Packs the controller's document series and the database's local flag into a new DataMap under
 * the keys DocumentSeries and IsLocal, then wraps that map in a ReceiptDocument.
 */
package unnamed;

// Builds the document-series record of a back-office database (MiniMarketDatabase.getDocumentSeries).
public final class ProductFactory {

    private ProductFactory() {
    }

    // The series is the label of the database the controller writes documents to.
    public static ReceiptDocument create(DatabaseApi database, MarketPremiumDbController controller, DataAccess2 context,
            Logger logger) {
        // A new map is built on every call, so two returned records never share their values.
        DataMap record = new DataMap();
        record.put("DocumentSeries", controller.getDocumentSeries());
        record.put("IsLocal", Boolean.valueOf(database.isLocal()));
        return new ReceiptDocument(record);
    }
}
