/*
 * Wraps a JDBC PreparedStatement and passes execution calls and the typed setters through to it.
 * Each setter also records the bound value under its 1-based index, so getLogSql can print the SQL
 * followed by the current parameter values. A value is recorded only after the underlying bind
 * succeeds, so a setter that throws leaves no entry. Nothing in this class clears the record, so
 * values from an earlier binding stay until the same index is set again.
 */
package com.quaretec.asu.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

public class DBPreparedStatement
{
  // Members //////////////////////////////////////////////////////////////////
  protected PreparedStatement _stmt;
  protected String            _preparedSql;
  /**
   * Maps the key from IntBox.get(index) to the last value bound at that index, or to null after
   * setNull.
   */
  protected HashMap           _mapStmtParams = new HashMap();
  /**
   * Only grows, because recordParam takes the max. getLogSql walks 1.._maxParamIndex, so an index
   * that was never set prints as null there.
   */
  protected int               _maxParamIndex = 0; // 1-based, 0 == no params
  // Constructors /////////////////////////////////////////////////////////////
  public DBPreparedStatement(Connection con, String sql) throws SQLException
  {
    super();
    // The statement is prepared before anything else is stored. If prepareStatement throws, the
    // constructor fails and no wrapper exists.
    _stmt = con.prepareStatement(sql);
    _preparedSql = sql;
  }
  // Public methods ///////////////////////////////////////////////////////////
  public PreparedStatement getStatement()
  {
    return _stmt;
  }
  public void close() throws SQLException
  {
    _stmt.close();
  }
  protected String getLogSql()
  {
    // Builds "sql [p1,p2,...]". For example, "UPDATE t SET a=? WHERE b=?" after setInt(1,5) and
    // setString(2,"x") logs "UPDATE t SET a=? WHERE b=? [5,x]". With no parameters it logs "sql
    // []".
    StringBuffer logsql = new StringBuffer(_preparedSql);
    logsql.append(" [");
    for ( int i=1; i<=_maxParamIndex; i++ )
    {
      Object param = _mapStmtParams.get(IntBox.get(i));
      logsql.append(param);
      // The comma goes between values only, so the last value is followed directly by "]".
      if ( i != _maxParamIndex )
        logsql.append(',');
    }
    logsql.append("]");
    return logsql.toString();
  }
  // - wrapped - //
  // executeUpdate ////////////////////////////////////////////////////////////
  public int executeUpdate() throws SQLException
  {
    return _stmt.executeUpdate();
  }
  //////////////////////////////////////////////////////////////////////////////
  public int executeUpdate( String sql) throws SQLException
  {
    return _stmt.executeUpdate( sql);
  }
  // executeQuery /////////////////////////////////////////////////////////////
  public ResultSet executeQuery() throws SQLException
  {
    return _stmt.executeQuery();
  }
  //////////////////////////////////////////////////////////////////////////////
  public ResultSet executeQuery( String sql) throws SQLException
  {
    return _stmt.executeQuery( sql);
  }
  // execute //////////////////////////////////////////////////////////////////
  public boolean execute() throws SQLException
  {
    return _stmt.execute();
  }
  //////////////////////////////////////////////////////////////////////////////
  public boolean execute( String sql) throws SQLException
  {
    return _stmt.execute( sql);
  }
  // getResultSet /////////////////////////////////////////////////////////////
  public ResultSet getResultSet() throws SQLException
  {
    return _stmt.getResultSet();
  }
  // setXXX ///////////////////////////////////////////////////////////////////
  protected void recordParam( int parameterIndex, Object o)
  {
    // A second bind at the same index replaces the earlier value in the map.
    _mapStmtParams.put( IntBox.get(parameterIndex), o);
    _maxParamIndex = Math.max( _maxParamIndex, parameterIndex);
  }
  //////////////////////////////////////////////////////////////////////////////
  public void setInt( int parameterIndex, int x) throws SQLException
  {
    _stmt.setInt( parameterIndex, x);
    // The int is boxed through IntBox.get before it is stored.
    this.recordParam( parameterIndex, IntBox.get(x));
  }
  //////////////////////////////////////////////////////////////////////////////
  public void setTimestamp( int parameterIndex, Timestamp x) throws SQLException
  {
    _stmt.setTimestamp( parameterIndex, x);
    this.recordParam( parameterIndex, x);
  }
  //////////////////////////////////////////////////////////////////////////////
  public void setString( int parameterIndex, String x) throws SQLException
  {
    _stmt.setString( parameterIndex, x);
    this.recordParam( parameterIndex, x);
  }
  //////////////////////////////////////////////////////////////////////////////
  public void setBoolean( int parameterIndex, boolean x) throws SQLException
  {
    _stmt.setBoolean( parameterIndex, x);
    // The primitive is stored as one of the two shared Boolean constants.
    this.recordParam( parameterIndex, ( x)?Boolean.TRUE:Boolean.FALSE);
  }
  //////////////////////////////////////////////////////////////////////////////
  public void setNull( int parameterIndex, int sqlType) throws SQLException
  {
    _stmt.setNull( parameterIndex, sqlType);
    // Stored as null, so the log shows "null". An index that was never set also prints "null", so
    // the two cases look the same.
    this.recordParam( parameterIndex, null);
  }
}
