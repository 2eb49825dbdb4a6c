package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;

/**
 * Process-wide settings of the PosPremium layer: the identifier factory (dialect) used to turn
 * identifiers into database values, and the logger.
 */
public final class PremiumRegistry {

    private static IdentifierFactory dialect = null;
    private static Logger logger = null;

    private PremiumRegistry() {
    }

    // The registered factory; the default one (IdentifierFactories.create()) until one is set.
    public static synchronized IdentifierFactory getDialect() {
        if (dialect == null) {
            dialect = IdentifierFactories.create();
        }
        return dialect;
    }

    public static synchronized void setDialect(IdentifierFactory factory) {
        dialect = factory;
    }

    // Registers the logger of the PosPremium layer.
    public static synchronized void setConnection(Logger log) {
        logger = log;
    }

    // The application type and version written with each operator session (OperatorSession.AppType,
    // AppVersion). Nothing registers them with this layer, so both are stored as NULL.
    public static String getHost() {
        return null;
    }

    public static String getDatabase() {
        return null;
    }

    // The registered logger; null until one is set.
    public static synchronized Logger getLogger() {
        return logger;
    }

    // The jar that holds a JDBC driver class, for error messages; the match ignores case.
    public static String getDriverLibrary(String driverClass) {
        if ("net.sourceforge.jtds.jdbc.Driver".equalsIgnoreCase(driverClass)) {
            return "jtds-1.2.jar";
        } else if ("com.sybase.jdbc3.jdbc.SybDriver".equalsIgnoreCase(driverClass)) {
            return "jconn3d.jar";
        } else if ("org.postgresql.Driver".equalsIgnoreCase(driverClass)) {
            return "postgresql-8.2-504.jdbc3.jar";
        } else if ("com.sybase.jdbc2.jdbc.SybDriver".equalsIgnoreCase(driverClass)) {
            return "jconn2.jar";
        }
        return "<nieznana biblioteka dla sterownika " + driverClass + ">";
    }
}
