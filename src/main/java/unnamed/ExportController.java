/*
 * Gives the exporters two shared objects that are created once per controller: a settings reader
 * and a holder for export options. Settings looks up the database through the supplier on every
 * call, so it works once a database appears and fails only while there is none. Each
 * ExportSettings setter replaces a whole group of three values together under the object's lock.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * The program's receipt and coupon export (AppSettings.getController()): the settings lookup in
 * the running database and the export settings that the exporters hand on.
 */
public class ExportController {

    private final Settings receiptSettings;
    private final ExportSettings receiptExporter = new ExportSettings();

    /** database: the running program's database controller (null while there is none). */
    public ExportController(Supplier<DataAccess2> database) {
        receiptSettings = new Settings(database);
    }

    public Settings getReceiptSettings() {
        return receiptSettings;
    }

    public ExportSettings getReceiptExporter() {
        return receiptExporter;
    }

    /** A setting of the database (DataAccess2.getSetting: an empty group reads the "config" block). */
    public static class Settings {
        private final Supplier<DataAccess2> database;

        Settings(Supplier<DataAccess2> database) {
            this.database = database;
        }

        public String getSetting(String keyGroup, String keyName, String defaultKey) throws ProductLookupException {
            // A null here means no database is running; the exception names the key and the
            // default key.
            DataAccess2 db = database.get();
            if (db == null) {
                throw new ProductLookupException("Brak połączenia z bazą danych: " + keyName + "/" + defaultKey);
            }
            try {
                return db.getSetting(keyGroup, keyName, defaultKey);
            } catch (DatabaseException ex) {
                throw new ProductLookupException(ex.getMessage(), ex);
            }
        }
    }

    /** Gate and numbering-mask settings of the receipt export and of the coupon export. */
    public static class ExportSettings {
        private boolean receiptIgnoreGate;
        private int receiptDocumentMask;
        private int receiptNumberMask;
        private boolean couponIgnoreGate;
        private int couponDocumentMask;
        private int couponNumberMask;

        /**
         * synchronized, so the three receipt values change as one step with respect to other
         * synchronized access.
         */
        public synchronized void updateReceiptSettings(boolean ignoreGateSettings, int documentNumericalMask, int receiptNumericalMask) {
            receiptIgnoreGate = ignoreGateSettings;
            receiptDocumentMask = documentNumericalMask;
            receiptNumberMask = receiptNumericalMask;
        }

        /**
         * The same as for receipts, but for the separate coupon group.
         */
        public synchronized void updateCouponSettings(boolean ignoreGateSettings, int documentNumericalMask, int receiptNumericalMask) {
            couponIgnoreGate = ignoreGateSettings;
            couponDocumentMask = documentNumericalMask;
            couponNumberMask = receiptNumericalMask;
        }
    }
}
