/*
 * Runs a SQL query against the data source named at init, found through the application's
 * Metadata, and copies the whole result into an in-memory XDP.Recordset. Nothing stays open after
 * executeQuery returns, because the finally block closes the JDBC objects whether or not the query
 * succeeds.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.util.DBPreparedStatement;
import com.quaretec.shr.data.dp.sql.SQLDPConnection;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.generated.np.DataSource;
import com.quaretec.shr.util.sql.SQLFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Locale;

public class JDBCProvider implements XDP.IExternalDataProvider
{
	/** The name of the data source this is using to get the connection from */
	public String _dbconn;

	public String appName;

	public Locale locale;

	public void init(String xdpName, String appname, Locale loc)
	{
		_dbconn = xdpName;
		appName = appname;
		locale = loc;
	}

	public XDP.Recordset executeQuery(String queryString, List queryParams, ASUSession asuSession) throws EpiDialogException
	{
		Connection con = null;
		SQLDPConnection sqlDBConn = null;
		DBPreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			Metadata md = Metadata.getInstance(appName);
			DataSource ds = md.getDataSource(_dbconn);
			sqlDBConn = ds.getConnectionFactory().getConnection();
			con = sqlDBConn.getConnection();
			
			pstmt = new DBPreparedStatement(con, queryString);
			for (int i=0; i<queryParams.size(); i++)
			{
				// Parameters bind by position from 1, each as a string; a null binds null, so
				// ["a", null] sets parameter 1 to "a" and parameter 2 to null.
				pstmt.setString(i+1, queryParams.get(i) == null ? null : queryParams.get(i).toString());
			}

			boolean bHasResult = pstmt.execute();
			// A statement with no result set, such as an update, yields a recordset with no
			// columns.
			if (!bHasResult)
			{
				return new XDP.Recordset(new String[0]);
			}

			// copy the results to a virtual data store
			rs = pstmt.getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();
			int nColumns = rsmd.getColumnCount();
			String[] colNames = new String[nColumns];
			for (int i=0; i<nColumns; i++)
			{
				// JDBC columns are numbered from 1, while the array starts at 0.
				colNames[i] = rsmd.getColumnName(i+1);
			}
			XDP.Recordset xdprs = new XDP.Recordset(colNames);
			while (rs.next())
			{
				String[] row = new String[nColumns];
				for (int i=0; i<nColumns; i++)
				{
					// every value is copied as a string
					row[i] = rs.getString(i+1);
				}
				xdprs.addRow(row);
			}
			return xdprs;
		}
		catch (Exception ex)
		{
			// Errors already of the dialog type pass through unchanged; any other error is wrapped
			// with the data source name.
			if (ex instanceof EpiDialogException)
				throw (EpiDialogException)ex;
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_QUERY_USING_JDBC_XDP",
					"Unable to execute Query using data source {0}", 0L, ex, new Object[] {_dbconn});
		}
		finally
		{
			// Closes the result set, then the statement, then the connection; a failing statement
			// close is ignored so the connection is still closed.
			SQLFactory.safeClose(rs);
			try
			{
				if (pstmt != null) pstmt.close();	
			}
			catch(Exception exp){}
			SQLFactory.safeClose(con);	
		}
	}
}
