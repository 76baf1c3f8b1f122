// Stand-in for the maker's platform class com.quaretec.shr.util.sql.InsertStatement: an INSERT of string values (null values left out) run through a Statement.
package com.quaretec.shr.util.sql;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class InsertStatement {
    private final SQLFactory factory;
    private final Statement stmt;
    private String table;
    private final List<String> columns = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    InsertStatement(SQLFactory factory, Statement stmt) {
        this.factory = factory;
        this.stmt = stmt;
    }

    public InsertStatement table(String table) {
        this.table = table;
        return this;
    }

    /** Adds a column value written as a string literal; a long value is written the same way. */
    public InsertStatement addColUnicodeValue(String column, String value, boolean isLong, boolean flag) {
        if (value != null) {
            columns.add(column);
            values.add("'" + value.replace("'", "''") + "'");
        }
        return this;
    }

    /** Runs the INSERT; the search that locates the new row is not needed, as every value is in the INSERT. */
    public void executeUpdate(SelectStatement search) throws SQLException { stmt.executeUpdate(toSQLString()); }

    public String toSQLString() { return "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ")"; }

    public SQLFactory getSQLFactory() { return factory; }

    public void close() throws SQLException { stmt.close(); }
}
