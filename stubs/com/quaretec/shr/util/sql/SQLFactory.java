// Stand-in for the maker's platform class com.quaretec.shr.util.sql.SQLFactory: builds INSERT statements and closes JDBC objects quietly.
package com.quaretec.shr.util.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLFactory {
    public static SQLFactory getInstance() { return new SQLFactory(); }

    /** The stand-in writes the same SQL for every database. */
    public static SQLFactory getInstance(DatabaseMetaData md) { return new SQLFactory(); }

    public InsertStatement newInsert(Statement stmt) { return new InsertStatement(this, stmt); }

    public SelectStatement newSearch(String condition) { return new SelectStatement(); }

    public static void safeClose(Connection con) {
        try { if (con != null) con.close(); } catch (Exception e) { /* quietly */ }
    }

    public static void safeClose(Statement stmt) {
        try { if (stmt != null) stmt.close(); } catch (Exception e) { /* quietly */ }
    }

    public static void safeClose(ResultSet rs) {
        try { if (rs != null) rs.close(); } catch (Exception e) { /* quietly */ }
    }

    public static void safeClose(InsertStatement stmt) {
        try { if (stmt != null) stmt.close(); } catch (Exception e) { /* quietly */ }
    }
}
