/*
 * STAND-IN for Oracle's JDBC driver (ojdbc), which can't be had here.
 * It hands the two URL forms that de.cyvaren.inv.sql.Oracle builds,
 *   jdbc:oracle:thin:@//host:port/service   and   jdbc:oracle:thin:@host:port:sid,
 * to the H2 database of that name on an H2 TCP server at that host and port (H2's Oracle mode),
 * which stands in for the Oracle server. H2 does the real SQL work and the real login check.
 * Only the metadata differs from H2's: the product is named "Oracle", and its version is read
 * from the database itself, "select version from v$instance", as on Oracle.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final Pattern SERVICE_URL = Pattern.compile("jdbc:oracle:thin:@//([^:/]+):(\\d+)/(.+)");
    private static final Pattern SID_URL = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+):(.+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && (SERVICE_URL.matcher(url).matches() || SID_URL.matcher(url).matches());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = SERVICE_URL.matcher(url);
        if (!m.matches()) {
            m = SID_URL.matcher(url);
            m.matches();
        }
        String user = info.getProperty("user", "").replaceFirst("(?i)\\s+AS\\s+SYSDBA$", "");
        final Connection con = DriverManager.getConnection(
                "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/./" + m.group(3) + ";MODE=Oracle",
                user, info.getProperty("password"));
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {Connection.class},
                new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                if ("getMetaData".equals(method.getName())) {
                    return metaData((Connection) self, con);
                }
                return call(con, method, args);
            }
        });
    }

    // H2's metadata, but for the product name and version, which are Oracle's
    private static DatabaseMetaData metaData(final Connection self, final Connection con) throws SQLException {
        final DatabaseMetaData meta = con.getMetaData();
        return (DatabaseMetaData) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {DatabaseMetaData.class},
                new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if ("getDatabaseProductName".equals(name)) {
                    return "Oracle";
                } else if ("getDatabaseMajorVersion".equals(name)) {
                    return version(con, 0);
                } else if ("getDatabaseMinorVersion".equals(name)) {
                    return version(con, 1);
                } else if ("getConnection".equals(name)) {
                    return self;
                }
                return call(meta, method, args);
            }
        });
    }

    // a part of the version that the database holds, '19.3.0.0.0' giving 19 and 3
    private static Integer version(Connection con, int part) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery("select version from v$instance");
            rs.next();
            return Integer.valueOf(rs.getString(1).split("\\.")[part]);
        } finally {
            st.close();
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
