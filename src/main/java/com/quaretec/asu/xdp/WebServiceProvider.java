/*
 * Posts an expanded query XML to a web service and reads the XML reply into a recordset. init
 * resolves the service URL from the XDP and application names. executeQuery fills asu:param tags
 * with query parameters through expandQueryXML, which RPProvider also calls, and sends the result
 * as the POST body. SvcRecordsetHandler takes the column names from the element names of the first
 * record and fills later records by position.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.util.XMLUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** IExternalDataProvider implementation posting the query XML to a web service
 * and reading back a recordset XML.
 */
public class WebServiceProvider implements XDP.IExternalDataProvider
{
    /**
     * Resolved once in init; executeQuery connects to it and quotes it in its error message.
     */
    public String _sURL;
    public Locale locale;

    public void init(String xdpName, String appName, Locale loc)
    {
        locale = loc;
        _sURL = XDP.getXDPURL(xdpName, appName);
    }

    public XDP.Recordset executeQuery(String queryString,
                                  List queryParams,
                                  ASUSession asuSession)
                                  throws EpiDialogException
    {
        PrintStream httpOut;
        SAXParserFactory saxpf;
        SAXParser saxp;
        HttpURLConnection httpcon;
        URL url;
        String sExpandedQuery=null;
        SvcRecordsetHandler svcHandler;
        try
        {
            // A null or empty query is not parsed and is posted as an empty body.
            if (queryString != null && queryString.length() > 0) {
                sExpandedQuery = expandQueryXML(queryString, queryParams);
            } else {
                //allow a blank query string in XDP.
                sExpandedQuery = "";
            }
            // create the HttpURLConnection
            url = new URL(_sURL);
            // A POST with input and output enabled and caching off, so each query reaches the
            // service.
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("POST");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);

            // send request
            httpOut = new PrintStream(httpcon.getOutputStream());
            // The body is written and the stream closed before the response is read.
            httpOut.print(sExpandedQuery);
            httpOut.close();
            httpcon.connect();

            // parse output
            saxpf = SAXParserFactory.newInstance();
            saxpf.setNamespaceAware(false);
            saxpf.setValidating(false);
            // External entities are turned off, so the reply cannot make the parser fetch outside
            // content.
            saxpf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxpf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxp = saxpf.newSAXParser();
            svcHandler
                = new SvcRecordsetHandler();
            saxp.parse(httpcon.getInputStream(), svcHandler);

            // Null when the reply contained no record element.
            return svcHandler.getRecordset();
        }
        catch(Exception ex)
        {
            if (ex instanceof EpiDialogException)
                throw (EpiDialogException)ex;
            // Any non-dialog failure, such as a connection, HTTP or parse error, is wrapped
            // together with the URL.
            throw new EpiDialogException( "EXP_DIALOGS_CANNOT_QUERY_USING_WEB_SVC_XDP",
                      "Web Service Provider Query execution failed using URL {0}", 0, ex, new Object[]{_sURL});
        }
    }

    /** expands the parameters and the query XML.
      * @see WebServiceProvider.SvcQuerySerializer (java doc in line.)
      */
    public static String expandQueryXML(String queryString, List queryParams)
        throws EpiDialogException, IOException, SAXException,
               ParserConfigurationException
    {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The query must be well-formed XML; parse errors are thrown to the caller.
        Document doc = db.parse(new InputSource(new StringReader(queryString)));
        StringWriter swQuery = new StringWriter();
        // A new serializer per call, so its parameter counter starts at the first parameter.
        SvcQuerySerializer ser = new SvcQuerySerializer(queryParams);

        ser.serialize(new PrintWriter(swQuery), doc);

        return swQuery.toString();
    }

    /** support for XML serialization of query XML + params.
     * Generate this by parsing an XML representation and handling template.
     * Based on TemplateSerializer -- so has same properties.
     *
     */
    protected static class SvcQuerySerializer extends XMLUtil.TemplateSerializer
    {
        List _queryParams;
        /**
         * Index of the next parameter; it advances once per asu:param element in document order.
         */
        int _curParam = 0;

        /** constructor.
         */
        public SvcQuerySerializer(List queryParams)
        {
            _queryParams = queryParams;
        }

        /** template elt handler.
         */
        protected void printElement(PrintWriter out, Element elt, Object contextArg) throws EpiDialogException
        {
            // Ordinary elements are written by the template serializer; asu:param is replaced; any
            // other asu: element is dropped with its content.
            if (!elt.getNodeName().startsWith("asu:"))
                super.printElement(out, elt, contextArg);
            else
            if (elt.getNodeName().equals(WebServiceProvider.QUERY_PARAM_ELT_QNAME))
            {
                // Example: for <q><asu:param/><asu:param/></q> with parameters [5, "x"], the
                // result holds 5 and then x. A null parameter prints "null", and more tags than
                // parameters make get throw.
                out.print(XMLUtil.normalize(String.valueOf(_queryParams.get(_curParam++))));
            }
        }
    }

    /** recordset handler.
     */
    protected static class SvcRecordsetHandler extends XMLUtil.ASUErrorHandler
    {
        protected XDP.Recordset _xdprs;

        /**
         * Element names and texts of the first record's columns; they are collected before the
         * recordset exists.
         */
        protected ArrayList _firstRowColNames = new ArrayList();
        protected ArrayList _firstRowColValues = new ArrayList();
        protected String[] _row;
        /**
         * Position of the next column within the current record; reset at each record start.
         */
        protected int _curColIndex;
        protected StringBuffer _curColValue = new StringBuffer();

        /** accessor.
         */
        public  XDP.Recordset getRecordset() {return _xdprs;}

        /** start elt.
          */
        public void startElement( String namespaceURI,
                                  String localName,
                                  String qName,
                                  Attributes atts)
        {
            // Any element other than record or records counts as a column, so its text buffer is
            // cleared here.
            if (qName.equals(WebServiceProvider.RECORD_ELT_QNAME))
            {
                _curColIndex = 0;
            }
            else
            if (qName.equals(WebServiceProvider.RECORDS_ELT_QNAME))
                ;
            else                        // assume col
                _curColValue.setLength(0);
        }

        /** end elt.
          */
        public void endElement( String namespaceURI,
                                String localName,
                                String qName)
            throws SAXException
        {
            if (qName.equals(WebServiceProvider.RECORD_ELT_QNAME))
            {
                // The first record fixes the column names and count and becomes row 0. A later
                // record with fewer columns fails the count check, while one with more fails on
                // the array write.
                if (_xdprs == null)                     // 1st row
                {
                    // create recordset from info
                    String arColNames[] = new String[_firstRowColNames.size()];
                    _firstRowColNames.toArray(arColNames);
                    // Column names come from the first record's element names, in document order.
                    _xdprs = new XDP.Recordset(arColNames);
                    // init _row
                    _row = new String[_firstRowColNames.size()];
                    // Moves the buffered first-record values into the row so they are added just
                    // like later rows.
                    _firstRowColValues.toArray(_row);
                }
                else    // check col count
                    if (_curColIndex != _row.length)
                        throw new SAXException(new EpiDialogException("EXP_DIALOGS_WEB_SERVICE_MALFORMED_RECORDSET",
                                                          "Malformed recordset XML returned by Web Service"));
                // ok, add row!
                _xdprs.addRow(_row);
                    // reset row
                _row = new String[_firstRowColNames.size()];

            }
            else
                if (qName.equals(WebServiceProvider.RECORDS_ELT_QNAME))
                    ;
                else                            // assume col
                {
                    // For later records the value goes by position, and element names are ignored.
                    String colValue = _curColValue.toString();
                    if (_xdprs != null)
                        _row[_curColIndex] = colValue;
                    else    // 1st row
                    {
                        _firstRowColNames.add(qName);
                        _firstRowColValues.add(colValue);
                    }
                    _curColIndex++;
                }
        }
        /** characters.
          */
        public void characters(char[] ch, int start, int length)
        {
            // Text is always appended, and only a column start clears it.
            _curColValue.append(ch, start, length);
        }
    }

    // statics for XPL tags...
    static final String  QUERY_PARAM_ELT_QNAME = "asu:param";
    /**
     * Element names expected in the service reply: records wraps the whole reply, and each record
     * holds one row.
     */
    static final String  RECORD_ELT_QNAME = "record";
    static final String  RECORDS_ELT_QNAME = "records";
}
