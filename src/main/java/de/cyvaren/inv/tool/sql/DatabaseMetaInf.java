/*
 * A value holder whose three fields are fixed when it is built from JDBC metadata.
 */
package de.cyvaren.inv.tool.sql;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/** Product name and version of a connected database.
 */
public class DatabaseMetaInf {

    private final String databaseName;
    private final int databaseMajorVersion;
    private final int databaseMinorVersion;

    /**
     * All three values are read once here, and any SQLException from them ends construction; the
     * getters only return the stored copies and never touch meta again.
     */
    public DatabaseMetaInf (DatabaseMetaData meta) throws SQLException {
        databaseName = meta.getDatabaseProductName();
        databaseMajorVersion = meta.getDatabaseMajorVersion();
        databaseMinorVersion = meta.getDatabaseMinorVersion();
    }

    public String getDatabaseName () {
        return databaseName;
    }

    public int getDatabaseMajorVersion () {
        return databaseMajorVersion;
    }

    public int getDatabaseMinorVersion () {
        return databaseMinorVersion;
    }

}
