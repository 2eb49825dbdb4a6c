/*
 * Holds the process-wide state of the PosPremium layer: the identifier factory and the logger, in
 * static fields guarded by the class lock. setDialect also pushes the factory into each pos72 DAO
 * that reads it statically, so it must run before those DAOs are used. The class also provides
 * fixed lookups: a document type to request kind, and a driver class to its jar name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.CashierClearingStore;
import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.OperatorDao;
import pl.com.galnolix.pos72db.PaymentFormDao;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.ProductDbLib;
import pl.com.galnolix.pos72db.ProductGroupDao;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.SsDocumentStore;
import pl.com.galnolix.pos72db.TaskDao;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.DataRequest;
import unnamed.FiscalReportDao;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;

/**
 * Process-wide settings of the PosPremium layer: the identifier factory (dialect) used to turn
 * identifiers into database values, and the logger.
 */
public final class PremiumRegistry {

    /**
     * Stays null until getDialect creates the default factory or setDialect stores one.
     */
    private static IdentifierFactory dialect = null;
    private static Logger logger = null;

    private PremiumRegistry() {
    }

    // The registered factory; the default one (IdentifierFactories.create()) until one is set.
    public static synchronized IdentifierFactory getDialect() {
        // Being synchronized, the method creates exactly one default factory even under concurrent
        // first calls.
        if (dialect == null) {
            dialect = IdentifierFactories.create();
        }
        return dialect;
    }

    // Registers the factory and hands it on to the POS-database DAOs that read it statically.
    public static synchronized void setDialect(IdentifierFactory factory) {
        // The factory is stored first, so getDialect returns it even while the DAOs below are
        // still being updated.
        dialect = factory;
        // Each DAO keeps its own static reference. A DAO left out of this list would keep
        // converting ids with the previous factory.
        ProductDbLib.setIdConverter(factory);
        ReceiptDao.setIdConverter(factory);
        VatRateDao.setConverter(factory);
        UnitNameDao.setContext(factory);
        OperatorDao.setContext(factory);
        PaymentFormDao.setIdMapper(factory);
        ProductGroupDao.setIdMapper(factory);
        CustomerDataExchange.setIdMapper(factory);
        PosDbOperator.setIdMapper(factory);
        DbLibDocument.setKeyResolver(factory);
        CategoryDbFactory.setConverter(factory);
        CurrencyDbFactory.setConnection(factory);
        SsDocumentStore.setContext(factory);
        TaskDao.setResolver(factory);
        CashierClearingStore.setIdMapper(factory);
        FiscalReportDao.setHelper(factory);
    }

    // Registers the logger of the PosPremium layer.
    public static synchronized void setConnection(Logger log) {
        // Replaces any logger set before. Passing null makes getLogger return null again.
        logger = log;
    }

    // The application type and version written with each operator session (OperatorSession.AppType,
    // AppVersion). Nothing registers them with this layer, so both are stored as NULL.
    public static String getHost() {
        // These two getters return a constant and take no lock.
        return null;
    }

    public static String getDatabase() {
        return null;
    }

    // The registered logger; null until one is set.
    public static synchronized Logger getLogger() {
        return logger;
    }

    // The facade document kind of a pos72 document type: a kind of the same name, else the kind
    // PosPremiumDocumentHandler.toDocumentType maps to it; NONE when no kind maps to it.
    public static DataRequest fromDocumentType(DocumentFormulaType type) {
        // A kind whose name is identical to the type's name comes first. For example, a type named
        // INVOICE_VAT would be returned as that kind before the switch is reached.
        for (DataRequest request : DataRequest.values()) {
            if (request.name().equals(type.name())) {
                return request;
            }
        }
        // The fixed table is reached only when no name matched. For example, CANCEL_RECEIPT gives
        // DELETED_RECEIPT.
        switch (type) {
        case NON_CANCEL_RECEIPT: return DataRequest.RECEIPT;
        case CANCEL_RECEIPT: return DataRequest.DELETED_RECEIPT;
        case DOCUMENT_ON_OPEN: return DataRequest.SHIFT_START;
        case DOCUMENT_ON_CLOSE: return DataRequest.SHIFT_CLOSE;
        case RECEIPTREFUND: return DataRequest.RECEIPT_REFUND;
        case INVOICEFORRECEIPT: return DataRequest.INVOICE_FOR_CUSTUMER;
        case RECEIPTREFUNDINVOICE: return DataRequest.RECEIPT_REFUND_INVOICE;
        case RECEIPTEXTERNALRELEASE: return DataRequest.RECEIPT_EXTERNAL_RELEASE;
        case EXTERNALRELEASE: return DataRequest.EXTERNAL_RELEASE;
        case PRZESUNIECIE_TOWARU: return DataRequest.PRZESUNIECIE_TOAWRU_PRZECENIONEGO;
        case FAKTURA_VAT: return DataRequest.INVOICE_VAT;
        case RECEIPT_REFUND_NIP_450zl: return DataRequest.RECEIPT_REFUND_450zl;
        case OBROT_OPAKOWANIAMI: return DataRequest.OBROT_OPAKOWANIAMI_FV;
        // Any type not in the table gives NONE rather than null, so callers need no null check.
        default: return DataRequest.NONE;
        }
    }

    // The jar that holds a JDBC driver class, for error messages; the match ignores case.
    public static String getDriverLibrary(String driverClass) {
        // The driver name is the receiver of equalsIgnoreCase, so a null driverClass does not
        // throw. It falls through to the final message, which then contains "null".
        if ("net.sourceforge.jtds.jdbc.Driver".equalsIgnoreCase(driverClass)) {
            return "jtds-1.2.jar";
        } else if ("com.sybase.jdbc3.jdbc.SybDriver".equalsIgnoreCase(driverClass)) {
            return "jconn3d.jar";
        } else if ("org.postgresql.Driver".equalsIgnoreCase(driverClass)) {
            return "postgresql-8.2-504.jdbc3.jar";
        } else if ("com.sybase.jdbc2.jdbc.SybDriver".equalsIgnoreCase(driverClass)) {
            return "jconn2.jar";
        }
        // An unknown driver gives a readable placeholder message that includes the class name, not
        // null.
        return "<nieznana biblioteka dla sterownika " + driverClass + ">";
    }
}
