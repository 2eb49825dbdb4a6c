// Stand-in for the SQL Server / SQL Anywhere database server and its JDBC driver: a driver for URLs
// "jdbc:mssql-h2:<H2 database>" (e.g. jdbc:mssql-h2:mem:pos) that opens H2 in MSSQLServer mode and
// rewrites the T-SQL that H2 cannot parse before H2 sees it: SET IDENTITY_INSERT t ON|OFF is
// dropped and @@IDENTITY reads the last identity (SCOPE_IDENTITY()). An empty text bound to an integer
// parameter is bound as 0, the value SQL Server converts '' to.
package h2bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class BridgeDriver implements java.sql.Driver {

    public static final String PREFIX = "jdbc:mssql-h2:";
    private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    // column names of the schemas that H2 would read as keywords
    private static final String NON_KEYWORDS = ";NON_KEYWORDS=VALUE,YEAR,MONTH";
    private static final Pattern IDENTITY_INSERT = Pattern.compile("(?i)\\bSET\\s+IDENTITY_INSERT\\s+\\S+\\s+(ON|OFF)\\s*;?");
    private static final Pattern AT_AT_IDENTITY = Pattern.compile("(?i)@@IDENTITY\\b");
    private static final Set<Integer> INTEGER_TYPES = Set.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT);
    // methods whose first argument is SQL text
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    static {
        // like SQL Server, an explicit value inserted into an identity column moves the identity on
        org.h2.engine.Mode.getInstance("MSSQLServer").updateSequenceOnManualIdentityInsertion = true;
        try {
            DriverManager.registerDriver(new BridgeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The SQL text as H2 runs it. */
    public static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        // Only the text is removed here. SQL Server rejects this statement for an unknown table
        // and lets only one table have IDENTITY_INSERT ON per session; no table name or ON/OFF
        // state is checked or kept here.
        sql = IDENTITY_INSERT.matcher(sql).replaceAll(" ");
        if (sql.isBlank()) {
            return "SET @NOOP = 0"; // a lone SET IDENTITY_INSERT: nothing to do
        }
        // In SQL Server, @@IDENTITY can return an identity produced by a trigger in another scope;
        // after this rewrite the value always comes from the current scope.
        return AT_AT_IDENTITY.matcher(sql).replaceAll("SCOPE_IDENTITY()");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String h2Url = "jdbc:h2:" + url.substring(PREFIX.length());
        if (!h2Url.toUpperCase().contains(";MODE=")) {
            h2Url += H2_SETTINGS;
        }
        if (!h2Url.toUpperCase().contains(";NON_KEYWORDS=")) {
            h2Url += NON_KEYWORDS;
        }
        Connection h2 = new org.h2.Driver().connect(h2Url, info);
        return (Connection) wrap(h2, Connection.class, null);
    }

    private static Object wrap(Object target, Class<?> type, Connection owner) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("getConnection") && owner != null) {
                return owner;
            }
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
                args[0] = rewrite((String) args[0]);
            }
            if (target instanceof PreparedStatement && args != null && args.length == 2 && "".equals(args[1])
                    && (method.getName().equals("setObject") || method.getName().equals("setString"))
                    && INTEGER_TYPES.contains(((PreparedStatement) target).getParameterMetaData().getParameterType((Integer) args[0]))) {
                return method.getDeclaringClass().getMethod("setObject", int.class, Object.class).invoke(target, args[0], 0);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> rt = method.getReturnType();
            if (result != null && Statement.class.isAssignableFrom(rt)) {
                return wrap(result, rt, owner != null ? owner : (Connection) proxy);
            }
            return result;
        };
        return Proxy.newProxyInstance(BridgeDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
