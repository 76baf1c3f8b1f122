/*
 * Renders a recordset by running JavaScript. init stores the script text, the recordset and the
 * session, and render must come after it. render runs the script as a "Render" event through
 * JSRuntime, with a writer exposed as Out and the recordset as Recordset. JSRecordset and
 * JSRecordsetRow give the script read-only access to rows and fields.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.execution.JSRuntime;
import com.quaretec.asu.metadata.IEventHandler;

import java.io.PrintWriter;

import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.ScriptableObject;

/** ASU IXDPRenderer support using simple Javascript scripting.
 *
 */
public class ScriptRenderer implements XDP.IXDPRenderer
{
    /**
     * All three are set only by init; render uses them as they were stored.
     */
    XDP.Recordset _xdprs;
    String _scriptSource;
    ASUSession _asuSess;
    /**
     * @see com.quaretec.asu.xdp.XDP.IXDPRenderer#init(String, XDP.Recordset, ASUSession)
     */
    public void init(String template, XDP.Recordset xdprs, ASUSession asuSess)
    {
        _xdprs = xdprs;
        _scriptSource = template;
        _asuSess = asuSess;
    }

    /**
     * @see XDP.IXDPRenderer#render(PrintWriter)
     */
    public void render(final PrintWriter out) throws EpiDialogException
    {
        // Copied into a final local so the anonymous handler can return it.
        final String scriptSource = _scriptSource;
        IEventHandler handler = new IEventHandler(){ // anonymous...
            public String getEventName(){ return "Render"; }
            public String getHandlerSource(){ return scriptSource;}};

        // These are the only objects the runtime is given for the script: Out writes to the
        // caller's PrintWriter, and Recordset wraps the stored rows.
        JSRuntime.RuntimeAPI[] renderRuntime = new JSRuntime.RuntimeAPI[]{
            new JSRuntime.RuntimeAPI("Out", new JSRuntime.ContentOut(out)),
            new JSRuntime.RuntimeAPI("Recordset", new JSRecordset(_xdprs))};
        JSRuntime.execute(handler, "ScriptRenderer",_asuSess, renderRuntime);
    }

    /** javascript recordset API.
     */
    protected static class JSRecordset extends ScriptableObject
    {
        /**
         * Names of the methods to expose to JavaScript; getRow exposes a row's methods in the same
         * way with defineFunctionProperties.
         */
        public static String[] js_methods = {"getRow", "getRowCount", "getColumnCount"};

        XDP.Recordset _xdprs;
        /** constructor.
          */
        public JSRecordset(XDP.Recordset xdprs)
        {
            _xdprs = xdprs;
        }
        /** mandantory method for JavaScript object. 
          */
        public String getClassName()
        {
            return "Recordset";
        }
        public JSRecordsetRow getRow(int rowIndex) throws EpiDialogException, PropertyException
        {
            // Valid indexes run from 0 to row count minus one; with 3 rows, index 3 or -1 throws.
            if (rowIndex < 0 || (rowIndex >= _xdprs.getRowCount()))
            {
                throw new EpiDialogException("EXP_DIALOGS_XDP_INVALID_ROW_INDEX",
                    "Script Renderer: Invalid row index {0}", new Object[]{Integer.toString(rowIndex)});
            }
            JSRecordsetRow jsrow = new JSRecordsetRow(_xdprs, rowIndex);
            // A fresh row object is made on each call, and its getField is defined READONLY and
            // PERMANENT so the script cannot reassign or delete it.
            jsrow.defineFunctionProperties(JSRecordsetRow.js_methods,
                JSRecordsetRow.class, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            return jsrow;
        }
        public int  getRowCount()
        {
            return _xdprs.getRowCount();
        }
        public int  getColumnCount()
        {
            return _xdprs.getColNames().length;
        }
    }

    /** supports row access.
     */
    protected static class JSRecordsetRow extends ScriptableObject
    {
        public static String[] js_methods = {"getField"};

        XDP.Recordset _xdprs;
        int _rowIndex;

        /** constructor.
          */
        public JSRecordsetRow(XDP.Recordset xdprs, int rowIndex)
        {
            _xdprs = xdprs;
            _rowIndex = rowIndex;
        }

        /** mandantory method for JavaScript object. 
          */
        public String getClassName()    { return "RecordsetRow"; }

        /** returns a field value by column index (if numeric) or column name.
          */
        public String getField(String colName) throws EpiDialogException
        {
            // A leading digit selects by column index: "2" reads column 2, while "2a" makes
            // parseInt throw NumberFormatException. An empty string is looked up as a column name.
            if (colName.length() > 0 && Character.isDigit(colName.charAt(0)))
            {
                return _xdprs.getColValue(_rowIndex, Integer.parseInt(colName));
            }
            else
            {
                return _xdprs.getColValue(_rowIndex, colName);
            }
        }
    }
}
