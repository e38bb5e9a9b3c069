package de.cyvaren.inv.tool.sql;

import java.util.List;

/** Rows of a query, the first one holding the column names, and its meta data.
 */
public class QueryResult {

    private final List data;
    private final MetaInf metaInf;

    public QueryResult (List data, MetaInf metaInf) {
        this.data = data;
        this.metaInf = metaInf;
    }

    public List getData () {
        return data;
    }

    public MetaInf getMetaInf () {
        return metaInf;
    }

}
