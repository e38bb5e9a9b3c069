/*
 * Copies column data out of JDBC result set metadata into three parallel lists of equal length.
 */
package de.cyvaren.inv.tool.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Column names, type names and lengths of a result set.
 */
public class MetaInf {

    private final int columnCount;
    private final List columnNames = new ArrayList();
    private final List columnTypes = new ArrayList();
    private final List columnLengths = new ArrayList();

    public MetaInf (ResultSetMetaData meta) throws SQLException {
        columnCount = meta.getColumnCount();
        // JDBC columns count from 1, so column i lands at list index i - 1; zero columns leave all
        // lists empty.
        for (int i = 1; i <= columnCount; i++) {
            columnNames.add(meta.getColumnName(i));
            columnTypes.add(meta.getColumnTypeName(i));
            columnLengths.add(new Integer(meta.getColumnDisplaySize(i)));
        }
    }

    public int getColumnCount () {
        return columnCount;
    }

    /**
     * The getters return the lists themselves, so changes by a caller show here.
     */
    public List getColumnNames () {
        return columnNames;
    }

    public List getColumnTypes () {
        return columnTypes;
    }

    public List getColumnLengths () {
        return columnLengths;
    }

}
