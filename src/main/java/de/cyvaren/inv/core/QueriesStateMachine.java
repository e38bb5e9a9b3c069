package de.cyvaren.inv.core;

import de.cyvaren.inv.format.FormatQuery;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Runs the queries of one database in query.xml order: first those without RunIf,
 * then after each query those whose RunIf names it, as long as it ran without error.
 */
public abstract class QueriesStateMachine {

    private final List queries;
    private final String dbDescription;

    public QueriesStateMachine(List queries, String dbDescription) {
        this.queries = queries;
        this.dbDescription = dbDescription;
    }

    /**
     * Runs one query.
     */
    public abstract Document action(String query, String queryName) throws SQLException;

    /**
     * Runs the queries whose RunIf is runIf (null: those without RunIf), or skips them
     * when the query they depend on failed, and goes on with those that depend on them.
     */
    public void eval(String runIf, boolean failed) {
        for (int i = 0, size = queries.size(); i < size; i++) {
            FormatQuery q = (FormatQuery) queries.get(i);
            if (!Str.eq(runIf, q.runIf)) {
                continue;
            }

            boolean queryFailed = failed;
            if (failed) {
                Log.log("Skipping query: " + q.name + " on " + dbDescription + ", as " + runIf + " did not run");
            } else {
                try {
                    action(q.query, q.name);
                } catch (final SQLException e) {
                    queryFailed = true;
                    Handle.cont(e);
                }
            }

            eval(q.name, queryFailed);
        }
    }

}
