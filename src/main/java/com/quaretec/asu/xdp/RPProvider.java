/*
 * Turns a dialog query into an RPI event and returns the offers it sends back as a recordset.
 * executeQuery first reduces empty asu:param pairs to empty tags and fills them in with
 * WebServiceProvider.expandQueryXML. RPRequestSAX then reads the package, event and field
 * name/value pairs from the result. The fields become RPAttribute values, with the session ID
 * added when no SessionId field is given. checkEventBio makes sure a matching rp_event record
 * exists before the event is triggered. init must run first, because the locale it stores selects
 * the RPI service name.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.shr.data.beans.BioService;
import com.quaretec.shr.data.beans.ejb.BioServiceUtil;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.data.bio.BioCollection;
import com.quaretec.shr.data.bio.HelperBio;
import com.quaretec.shr.data.bio.UnitOfWork;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.LookupAttributeDomain;
import com.quaretec.shr.metadata.objects.bio.AttributeType;
import com.quaretec.shr.metadata.objects.bio.BioType;
import com.quaretec.shr.rp.RPIService;
import com.quaretec.shr.rp.objects.RPOffer;
import com.quaretec.shr.rp.objects.service.RPAttribute;
import com.quaretec.shr.rp.util.RPUtil;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.profiling.PerfMonitor;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** IExternalDataProvider implementation supporting RPI attribute provisioning service.
 *
 */
public class RPProvider implements XDP.IExternalDataProvider
{
    /**
     * Set only by init and read by executeQuery to look up the RPI service name, so a provider
     * used before init passes a null locale.
     */
    private Locale rpLocale;

    /**
     * Bio type that checkEventBio both queries and creates.
     */
    public static final String RP_EVENT_BIO = "rp_event";
    /**
     * Key of the attribute that is always sent to RPI: executeQuery fills it with the ASU session
     * ID when the request lacks it, and checkEventBio registers it once as a field of each new
     * event.
     */
    public static final String RP_EVENT_REQ_ATTR = "SessionId";
    public static final String RP_EVENT_REQ_ATTR_VALUE = "E.Dialogs";

    /** @see XDP.IExternalDataProvider#init(String, String, Locale)
      */
    public void init(
        String xdpName,
        String appname,
        Locale loc)
        {
            // The XDP and application names are ignored; only the locale is kept.
            this.rpLocale = loc;
        }

    /** returns the Lookup Table identifier from the value for a specific bio attribute.
     * @param  bioType a metadata bio designator.
     * @param  attribute
     * @param  value
     *
     */
    public static String getLookupIDFromValue(String bioType,
                                             String attribute,
                                             String value) throws EpiException
    {

        LookupAttributeDomain lad = null;
        try
        {
            /*
             * resolve lookup value to lookup id
             */
            BioType biotype      = Metadata.getInstance().getBioType(bioType);
            // Resolves metadata bio type, then attribute type, then its domain; a null at any step
            // raises an exception that the catch below converts.
            AttributeType attrType
                             = biotype.getAttributeType(attribute);
            lad  = attrType.getAttributeDomain();
            // An attribute with no domain is not a lookup attribute, so no ID can be derived.
            if (lad == null)
            {
                throw new EpiException("EXP_NOT_ATTRIBUTE_LOOKUP_DOMAIN",                            "No attribute lookup domain for bio={0} " +                            "attribute={1} value={2}",                            new Object[] {bioType, attribute, value});

            }
            // The domain maps the display value to its lookup ID, for example "enabled" for
            // rp_event_status_lkp as used by checkEventBio.
            return lad.getLookupID(value);
        }
        catch(Exception e)
        {
            // Every failure in the try, including the no-domain exception thrown just above, ends
            // here, so callers only ever see this code; no cause is attached.
            throw new EpiException("EXP_UNABLE_TO_FIND_LOOKUP_VALUE",
                                   "Cannot locate lookup value for "                                   + "bio={0} attribute={1} value={2}",
                                   new Object[] {bioType, attribute, value});
        }
    }
    /** checks if the rp_event exists, and if not, creates it.
      */
    private void checkEventBio(RPRequestSAX rpHandler)
    throws EpiDialogException
    {
        // Event and package names together identify an rp_event; both come from the parsed
        // request.
        String pkgName  = rpHandler.getPackageName();
        String eventName= rpHandler.getEventName();

        BioService bioService = null;
        UnitOfWork uow = null;

        try
        {
            // Uses the bio service of the application named by the application.name system
            // property; the finally block releases it.
            bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
            uow = bioService.getUnitOfWork();

            // The helper bio carries both names so that its query finds the rp_event rows that
            // match both.
            HelperBio hb = uow.createHelperBio(RP_EVENT_BIO);
            hb.set("rp_event_name", eventName);
            hb.set("rp_package_name", pkgName);

            BioCollection bc = uow.findByQuery(hb.getQuery());

            // Only a missing event is created; an existing event and its fields are left
            // unchanged, even if the request now carries other field names.
            if (bc.size() ==0)      // create event
            {
                Bio newEvent = uow.createBio(RP_EVENT_BIO);
                newEvent.set("rp_event_name", eventName);
                newEvent.set("rp_package_name", pkgName);
                newEvent.set("obsolete_flag", Integer.valueOf(0));
                newEvent.set("revision_number", Integer.valueOf(1));
                // The status is stored as a lookup ID rather than text; a failed lookup throws
                // EpiException, which the catch below wraps.
                newEvent.set("rp_event_status_lkp", getLookupIDFromValue(RP_EVENT_BIO, "rp_event_status_lkp", "enabled"));
                // The field bios created below copy rp_event_id from newEvent, so the event must
                // be saved before they are built.
                uow.save();             // need obj id for next save

                Hashtable eventArgs = rpHandler.getArgs();
                int idx=0;
                String thisKey;
                // Creates one rp_event_field per request argument name; SessionId is skipped here
                // because it is always added exactly once after the loop.
                for (Enumeration e = eventArgs.keys() ; e.hasMoreElements() ; idx++)
                {
                    thisKey = (String)e.nextElement();
                    if (thisKey.equals(RP_EVENT_REQ_ATTR))
                        continue;   // added once below
                    Bio eventField = uow.createBio("rp_event_field");
                    eventField.set("rp_event_id",  newEvent.get("rp_event_id"));
                    eventField.set("rp_event_field_name", thisKey);
                    eventField.set("obsolete_flag", Integer.valueOf(0));
                    eventField.set("revision_number", Integer.valueOf(1));
                }
              
                // add rp_event_field for default session id parameter
                
                Bio eventField = uow.createBio("rp_event_field");
                eventField.set("rp_event_id",  newEvent.get("rp_event_id"));
                eventField.set("rp_event_field_name", RP_EVENT_REQ_ATTR);
                eventField.set("obsolete_flag", Integer.valueOf(0));
                eventField.set("revision_number", Integer.valueOf(1));
 
                // Second save, which persists the field bios created above.
                uow.save();
            }
        }
        catch(EpiException ee)
        {
            // Only EpiException is wrapped with the event and package names; other runtime
            // exceptions pass through unchanged, after the finally block.
            throw new EpiDialogException("EXP_DIALOGS_RP_EVENT_BIO_CHEK",
                "Unable to verify event {0} for package {1}",
                0, ee, new Object[] { eventName, pkgName });
        }
        finally
        {
            // Cleanup runs on both success and failure, and its own errors are swallowed so they
            // cannot replace the exception already in flight.
            try {
                if (uow != null)
                    uow.close();
                if (bioService != null)
                    bioService.cleanup();
            } catch (Exception e) { /* ignore */ }
        }
    }

    /** removes the extra param tags from the query.
     */
    public String removeExcessParamTags(String queryString)
    {
        // Splitting on '>' drops that character, so it is re-added after each kept token. Example:
        // "<q><asu:param></asu:param></q>" gives tokens "<q", "<asu:param", "</asu:param" and
        // "</q", and the output is "<q><asu:param/></q>". Only an empty param pair matches,
        // because any text inside becomes part of the closing token.
        StringTokenizer st = new StringTokenizer(queryString, ">");
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (token.equals("<asu:param"))
            {
                continue;
            }
            else if (token.equals("</asu:param"))
            {
                sb.append("<asu:param/>");
                continue;
            }
            else
                sb.append(token).append(">");
        }
        return sb.toString();
    }

    public XDP.Recordset executeQuery(String queryString,
                                  List queryParams,
                                  ASUSession asuSession)
                                  throws EpiDialogException
    {
        // The handle is -1 when platform monitoring is off; the finally block checks the same flag
        // before stopping the event.
        int tthndl = PerfMonitor.isPlatformEnabled() ? PerfMonitor.startEvent(RPProvider.class, "E.Dialogs IA Integration") : -1;
        try {
            /*
             * Part I - translate w/r paramaters, creating attribute table
             */
            // remove the extra <asu:param> tags before expanding the query
            String unExpandedQuery = removeExcessParamTags(queryString);
            // Each asu:param tag is replaced in order by the next queryParams entry, so the query
            // must hold exactly as many param tags as there are parameters.
            String sExpandedQuery
                       = WebServiceProvider.expandQueryXML(unExpandedQuery, queryParams);

            // parse query into hash table
            SAXParserFactory saxpf = SAXParserFactory.newInstance();
            // External entities are turned off, so the parser never fetches outside content named
            // in the query text.
            saxpf.setNamespaceAware(false);
            saxpf.setValidating(false);
            saxpf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxpf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxp = saxpf.newSAXParser();
            RPRequestSAX rpHandler = new RPRequestSAX();
            // After parsing, the handler holds the event name, the package name and the field map
            // that is used below.
            saxp.parse(new InputSource(new StringReader(sExpandedQuery)), rpHandler);

            /*
             * Part II - generate bios and place RP Event
             */
            RPIService rp = RPUtil.getRPIService();
            // no input bios are passed
            Bio[] bios = null;

            // add the SessionId parameter to args unless the request already defines it.
            Hashtable requestArgs = rpHandler.getArgs();
            // Hashtable keys are unique, so this only records whether a SessionId field was sent.
            boolean foundSesId = false;
            String thisKey;
            for (Enumeration e = requestArgs.keys() ; e.hasMoreElements() ;)
            {
            	thisKey = (String)e.nextElement();
            	if (thisKey.equals(RP_EVENT_REQ_ATTR))
            	{
            		foundSesId = true;
            	}
            }
            
            int argsSize =0;
            // Sizes the array to the fields plus one reserved slot. Example: fields {a, b} give 3
            // slots, with the session ID in the last one; fields {a, SessionId} give 2.
            if (foundSesId) 
            {
            	argsSize = requestArgs.size();
            }
            else
            {
            	argsSize = requestArgs.size() + 1;
            }

            RPAttribute[] rpAttrs = new RPAttribute[argsSize];
           
            String thisValue;
            int idx=0;
            
            // Hashtable enumeration order is not defined, so the attribute order may differ
            // between calls; idx ends at argsSize - 1 or at the reserved slot.
            for (Enumeration e = requestArgs.keys() ; e.hasMoreElements() ; )
            {
                thisKey = (String)e.nextElement();
                thisValue = (String)requestArgs.get(thisKey);
                RPAttribute rpa = new RPAttribute(thisKey, thisValue);
                rpAttrs[idx++] = rpa;
              
            }
            if (!foundSesId)
            {
            	// A field the request sends itself wins over the session ID, because this branch
            	// only runs when none was found.
            	RPAttribute rpa = new RPAttribute(RP_EVENT_REQ_ATTR, asuSession.getID());
                rpAttrs[idx++] = rpa;
            }
             
            // see if need to create new rp_event bio
            checkEventBio(rpHandler);
            // OK, initiate RP event
            String serviceInfo = ASUGlobal.getRPServiceName(rpLocale);
            // A missing service name for the locale stops the query before RPI is called.
            if (serviceInfo == null)
                throw new EpiDialogException("EXP_DIALOGS_INVALID_RPI_SERVICEINFO",
                                "Invalid or missing RPI ServiceInfo provided for Locale {0}", 0, new Object[] { rpLocale });
            // No input bios are given, so the request attributes are the only event data.
            RPOffer[] returnedOffers = rp.triggerEvent(rpHandler.getEventName(),rpHandler.getPackageName(),serviceInfo,bios, rpAttrs);
           /*
            * Part III - translate attributes over to recordset
            */
            HashSet setAttributeNames = new HashSet();
           
            XDP.Recordset xdprs = null;

            // A null offer array makes the method return null rather than an empty recordset; an
            // empty array gives a recordset with no columns and no rows.
            if (returnedOffers != null) //there may be no returned offers
            {
                // Columns are the union of every offer's attribute names; the HashSet removes
                // duplicates, and column order follows set iteration, not offer order.
                for (int i=0; i<returnedOffers.length; i++)
                {
                    String[] attrNames = returnedOffers[i].getAttributeNames();
                    setAttributeNames.addAll(Arrays.asList(attrNames));
                }
                String[] allAttributeNames = new String[setAttributeNames.size()];
                setAttributeNames.toArray(allAttributeNames);
                
                // new recordset!
                xdprs = new XDP.Recordset(allAttributeNames);

                // One row per offer, in offer order, with each value fetched by column name.
                for (int i=0; i<returnedOffers.length; i++)
                {
                    String[] offerAttrs = new String[allAttributeNames.length];

                    for (int j=0; j<allAttributeNames.length; j++)
                    {
                        offerAttrs[j] = returnedOffers[i].getAttributeValue(allAttributeNames[j]);
                    }
                    xdprs.addRow(offerAttrs);
                }
            }
            
            // return recordset!
            return xdprs;
        }
        catch(Exception ex)
        {
            // Dialog exceptions, including those raised above, pass through unchanged; anything
            // else, such as parse or RPI errors, is wrapped once.
            if (ex instanceof EpiDialogException)
                throw (EpiDialogException)ex;
            throw new EpiDialogException( "EXP_DIALOGS_CANNOT_QUERY_USING_RP_XDP",
                      "RPI Service Provider Query Failed", ex);
        }
        finally {
            // only stop the event when platform monitoring is enabled.
            if (PerfMonitor.isPlatformEnabled()) {
                PerfMonitor.stopEvent(tthndl, null, null);
            }
        }
    }

    /**
     * SAX handler for the request XML. It reads the package and event element text, and field
     * elements whose name and value children become entries in the argument map.
     */
    static class RPRequestSAX extends DefaultHandler
    {
        protected Hashtable    _args          = new Hashtable();
        /**
         * Not cleared when a new field starts, so a field without a name element is stored under
         * the previous field's name.
         */
        protected String       _curFieldName;
        protected String       _curFieldValue;
        protected StringBuffer _currentArgValue= new StringBuffer();
        protected String       _packageName;
        protected String       _eventName;

        /** start entity.
          */
        public void startElement(String uri,
            String localName,
            String qName,
            Attributes attributes)
            throws SAXException
        {
            // The text buffer is cleared at every start tag, so at an end tag it holds only the
            // text after the last start tag; for leaf elements this is their own content.
            _currentArgValue.setLength(0);
            // A field without a value element is stored with "" instead of the previous field's
            // value.
            if (qName.equals("field"))          // <field>
                _curFieldValue = "";
        }

        /** characters.
          */
         public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            _currentArgValue.append(ch, start, length);
        }

        /** end element.
          */
        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            String sText    = _currentArgValue.toString();

            // At the end of a field the current name and value are put into the map, so a repeated
            // name keeps only the last value; Hashtable rejects a null key, which a field with no
            // name seen yet would cause.
            if (qName.equals("name"))           // </name>
                _curFieldName = sText;
            else
            if (qName.equals("value"))
                _curFieldValue = sText;
            else
            if (qName.equals("package"))
                _packageName = sText;
            else
            if (qName.equals("event"))
                _eventName = sText;
            else
            if (qName.equals("field"))          // </field>
                _args.put(_curFieldName, _curFieldValue);
        }
        /** accessor.
          */
        public Hashtable    getArgs()           { return _args; }

        /** accessor.
          */
        public String       getEventName()      { return _eventName; }

        /** accessor.
          */
        public String       getPackageName()    { return _packageName; }
    }
}
