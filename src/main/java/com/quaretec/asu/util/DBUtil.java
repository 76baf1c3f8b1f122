/*
 * Static database helpers. It closes a connection after rolling back any uncommitted work, gives
 * the current time as a SQL Timestamp, and defines vendor name constants. For each vendor it holds
 * SQL that reads the key generated by the last insert.
 */
package com.quaretec.asu.util;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;

/*
  DBUtil.java
  Database helper functions.
*/
public class DBUtil
{
  // Finals ///////////////////////////////////////////////////////////////////
  public static final String DBVENDOR_SQLSERVER = "SQLServer";
  public static final String DBVENDOR_ORACLE    = "Oracle";
  /**
   * Index into vsqlSQLServer and vsqlOracle. Each array currently holds one statement, at this
   * position.
   */
  public static final int VSQL_INSERTED_PK = 0;
  // Public methods ///////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////
  public static void safeClose( Connection con)
  {
    if ( con != null)
      try
      {
        // Rollback runs only in manual-commit mode, so pending work is dropped before close.
        // Errors here are swallowed, and the finally block still closes the connection.
        if (!con.getAutoCommit())
          con.rollback();
      }
      catch ( Exception ex) {}
      finally
      {
        try { con.close(); } catch ( Exception ex) {}
      }
  }
  //////////////////////////////////////////////////////////////////////////////
  public static Timestamp getSqlTimeNow()
  {
    // Current wall-clock time with millisecond precision.
    return new Timestamp(Calendar.getInstance().getTime().getTime());
  }
  // Static members ///////////////////////////////////////////////////////////
  protected static final String[] vsqlSQLServer =
  {
    "SELECT @@IDENTITY",
  };
  protected static final String[] vsqlOracle =
  {
    "SELECT KEYGEN.CURRVAL FROM DUAL",
  };
}
