package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.IntBox;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.generated.np.DataSource;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The XDP class provides the methods for instantiating external data 
 * provider objects.
 */
@SuppressWarnings("unchecked")
public class XDP
    implements IDialogConstants
{
    /**
     * The IExternalDataProvider interface must be implemented by implementors
     * of external data providers such as JDBCProvider. This interface declares
     * methods for initialization and a single query execution method that
     * needs to be supported by all implementing classes.
     */
    public static interface IExternalDataProvider
    {
        /**
         * This method initializes the external data provider.
         * @param xdpName the name of the external data provider. This name is 
         *                used to locate the data provider's definition from
         *                the metadata.
         * @param appName the name of the application being executed.
         * @param locale  an instance of java.util.Locale that is used to set
         *                the correct server locale.
         * @throws EpiDialogException
         */
        void init(final String xdpName,
                  final String appName,
                  final Locale locale) throws EpiDialogException;
        /**
         * Executes a query and returns the resultset as an XDP.Recordset 
         * object.
         * @param query   a string that represents the query that needs to 
         *                be executed.
         * @param params  a list containing the parameter values for
         *                the query.
         * @param session an instance of ASUSession that represents the 
         *                current user session.
         * @throws EpiDialogException
         */
        Recordset executeQuery(String query,
                               List params,
                               ASUSession session)
            throws EpiDialogException;
    }

    // -----------------------------------------------------------------------
    /**
     * Creates and returns an external data provider given an xdp name 
     * and application name.
     */
    public static IExternalDataProvider instantiate(String xdpName,
                                                    String appname,
                                                    Locale  loc)
        throws EpiDialogException
    {
        try
        {
            IExternalDataProvider xdp;

            // "$nop" skips metadata and reflection and builds a NopProvider directly. It still
            // goes through init below like every other provider. A null xdpName throws
            // NullPointerException here, which the catch wraps as EXP_DIALOGS_CANNOT_INIT_XDP.
            if(xdpName.equals("$nop"))
            {
                xdp = new NopProvider();
            }
            else
            {
                String className = null;
                // "RealTime" maps to RPProvider only while the RP service is enabled. Otherwise it
                // is looked up in metadata like any other name.
                if(   ASUGlobal.rpServiceEnabled == true
                   && xdpName.equals("RealTime"))
                {
                    className = "com.quaretec.asu.xdp.RPProvider";
                }
                else
                {
                    Metadata md = Metadata.getInstance(appname);

                    DataSource mdDataSource = md.getDataSource(xdpName);

                    // An unknown name and an unsupported source type below raise the same code and
                    // message, so a caller cannot tell them apart.
                    if(mdDataSource == null)
                    {
                        throw new EpiDialogException (
                            "EXP_DIALOGS_INCORRECT_XDP_DEFN",
                            "Cannot instantiate external data source {0}",
                            new Object[]{xdpName});
                    }

                    className = getXDPImplementorClass(mdDataSource);
                    if(className == null)
                    {
                        throw new EpiDialogException (
                            "EXP_DIALOGS_INCORRECT_XDP_DEFN",
                            "Cannot instantiate external data source {0}",
                            new Object[]{xdpName});
                    }
                }

                // Reflection needs a public no-argument constructor. A missing class, or one that
                // does not implement IExternalDataProvider, ends up in the catch below.
                xdp = (IExternalDataProvider)Class.forName(className).newInstance();
            }

            // Every path, including "$nop", is initialised before it is returned, so callers never
            // receive a provider that has not had init called.
            xdp.init(xdpName, appname, loc);
            return xdp;
        }
        catch(Throwable ex)
        {
            // EpiDialogExceptions, whether from the checks above or from init, pass through
            // unchanged so their codes survive. Any other Throwable, Errors included, is wrapped
            // with the cause attached.
            if(ex instanceof EpiDialogException)
                throw (EpiDialogException)ex;

            throw new EpiDialogException("EXP_DIALOGS_CANNOT_INIT_XDP", 
                                         "Cannot instantiate external data source {0}",
                                         0L,
                                         ex,
                                         new Object[]{xdpName});
        }
    }

    /**
     * Maps a data source type name to its provider class. Matching is exact and case-sensitive,
     * and any other type yields null, which instantiate reports as an incorrect definition.
     */
    static String getXDPImplementorClass(DataSource ds)
    {
        if(ds.getDataSourceType().getDataSourceTypeName().equals("SQL"))
            return "com.quaretec.asu.xdp.JDBCProvider";

        else if(ds.getDataSourceType().getDataSourceTypeName().equals("WebServices"))
            return "com.quaretec.asu.xdp.WebServiceProvider";

        return null;
    }

    /*
    ** Get the ServiceURI for a WebService XDP.
    */
    static String getXDPURL(String xdpName,
                            String appname)
    {
        Metadata md = Metadata.getInstance(appname);

        DataSource mdDataSource = md.getDataSource(xdpName);

        // Only WebServices sources are read for a serviceURI; every other type gives null.
        if(mdDataSource.getDataSourceType().getDataSourceTypeName().equals("WebServices"))
        {
            return mdDataSource.getPropertyAsString("serviceURI");
        }
        else
        {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    /**
     * The IXDPRenderer interface must be implemented by implementors
     * of renderers that display and allow selection of data. This interface 
     * declares methods for initialization and rendering methods that
     * need to be supported by all implementing classes.
     */
    public interface IXDPRenderer
    {
        /**
         * This method initializes a renderer implementation.
         * @param name    the name of the attribute for which this renderer instance
         *                is being created.
         * @param data    an instance of {@link XDP.Recordset} containing the data 
         *                retrieved from an external source (and returned by the
         *                external data provider)
         * @param session a reference to the current user session.
         */
        void init(final String name,
                  final Recordset data,
                  final ASUSession session) throws EpiDialogException;

        /**
         * This method is called when the renderer implementation is expected
         * to render the data into the supplied PrintWriter.
         * @param writer  An instance of {@link PrintWriter} into which the
         *                rendered data is written.
         * @throws EpiDialogException
         */
        void render(final PrintWriter writer) throws EpiDialogException;
    }

    // -----------------------------------------------------------------------
    /**
     * The Recordset class is used to store tabular data retrieved from a
     * source such as a JDBC datasource or a Web Service. External data
     * providers create an instance of this class, populate it with data,
     * and return it to the caller.
     */
    public static class Recordset
    {
        /**
         * The column array and each row array are stored as passed, not copied, so later changes
         * by the caller show through, and getColNames and getRow hand out the same arrays.
         */
        protected String[]       _colNames;
        protected HashMap        _mapColNameToIndex = new HashMap();
        protected ArrayList      _rows              = new ArrayList();

        // -------------------------------------------------------------------
        public Recordset(String[] colNames)
        {
            _colNames = colNames;

            // With duplicate column names the later index overwrites the earlier one, so a lookup
            // by name finds the last column with that name. A null array throws
            // NullPointerException.
            for(int i=0;i<colNames.length;++i)
                _mapColNameToIndex.put(colNames[i], IntBox.get(i));
        }

        // -------------------------------------------------------------------
        public void addRow(String[] colValues)
        {
            // The row's length is not checked against the column count.
            _rows.add(colValues);
        }

        // -------------------------------------------------------------------
        public int getRowCount()
        {
            return _rows.size();
        }

        // -------------------------------------------------------------------
        public String[] getColNames()
        {
            return _colNames;
        }

        // -------------------------------------------------------------------
        public String[] getRow(int rowIndex)
        {
            return (String[])_rows.get(rowIndex);
        }

        // -------------------------------------------------------------------
        public int getColIndex(String colName)
            throws EpiDialogException
        {
            Integer intColIndex;

            intColIndex = (Integer)_mapColNameToIndex.get(colName);

            // Any name absent from the header, null included, raises an invalid-field error
            // instead of returning a sentinel index.
            if(intColIndex == null)
            {
                throw new EpiDialogException (
                    "EXP_DIALOGS_XDP_INVALID_FIELD",
                    "Invalid field {0} in data retrieved from external data source",
                    new Object[]{colName});
            }

            return intColIndex.intValue();
        }

        // -------------------------------------------------------------------
        public String getColValue(int rowIndex,
                                  int colIndex)
            throws EpiDialogException
        {
            // Only the column index is checked here. An out-of-range rowIndex throws
            // IndexOutOfBoundsException from the list. The field named in the message is the
            // numeric index.
            if(colIndex < 0 || colIndex >= _colNames.length)
            {
                throw new EpiDialogException (
                    "EXP_DIALOGS_XDP_INVALID_FIELD",
                    "Invalid field {0} in data retrieved from external data source",
                    new Object[]{Integer.toString(colIndex)});
            }

            String[] row = (String[])_rows.get(rowIndex);

            return row[colIndex];
        }

        // -------------------------------------------------------------------
        public String getColValue(int rowIndex,
                                  String colName)
            throws EpiDialogException
        {
            return getColValue(rowIndex, getColIndex(colName));
        }
    }
}
