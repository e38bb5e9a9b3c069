/*
 * Loads the Oracle JDBC driver class and builds thin-driver connection URLs from the server, port
 * and instance fields of a FormatAuthXml. It also orders major/minor version pairs. Loading the
 * driver class in initOracleDriver is what registers the driver that these URLs address.
 */
package de.cyvaren.inv.sql;

import de.cyvaren.inv.flow.Flow;
import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.log.Log;

public class Oracle {

    public static void initOracleDriver () {
        try {
            // Class.forName loads and initialises the driver class, whose static initialiser
            // registers it with DriverManager.
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException e) {
            Log.log(new StringBuffer()
                    .append("Oracle's JDBC driver classes are not found on a class path.")
                    .append(Str.LN)
                    .append("Possible solutions:")
                    .append(Str.LN)
                    .append("1. Specify location of ojdbc14.jar in oratrack.jar's " +
                            "META-INF\\MANIFEST.MF")
                    .append(Str.LN)
                    .append("2. Copy appropriate files inside oratrack.jar.")
                    .toString());
            // A missing driver logs the hint and then calls Flow.exit with -1.
            Flow.exit(-1);
        } catch (RuntimeException e) {
            // Any other runtime failure is logged and rethrown, not turned into an exit.
            Log.log(e);
            throw e;
        }
    }

    public static String getUri (FormatAuthXml auth) {
        // Service-name form: for server db1, port 1521 and instance svc this gives
        // jdbc:oracle:thin:@//db1:1521/svc.
        return new StringBuffer()
                .append("jdbc:oracle:thin:@//")
                .append(auth.server)
                .append(":")
                .append(auth.port)
                .append("/")
                .append(auth.instance)
                .toString();
    }

    public static String getUriSID (FormatAuthXml auth) {
        // SID form drops the slashes and separates the instance with a colon, e.g.
        // jdbc:oracle:thin:@db1:1521:svc.
        return new StringBuffer()
                .append("jdbc:oracle:thin:@")
                .append(auth.server)
                .append(":")
                .append(auth.port)
                .append(":")
                .append(auth.instance)
                .toString();
    }

    public static int compareVersions (int major0, int minor0, int major1, int minor1) {
      // The majors decide first, and the minors only break ties. E.g. (11,2) vs (10,5) gives 1,
      // (11,1) vs (11,2) gives -1, and equal pairs give 0.
      return major0 > major1 ? 1
          : major0 < major1 ? -1
              : minor0 > minor1 ? 1
                  : minor0 < minor1 ? -1
                      : 0;
  }


}
