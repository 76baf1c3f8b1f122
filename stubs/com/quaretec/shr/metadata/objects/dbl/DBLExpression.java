// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.dbl.DBLExpression: an expression with named properties and its XML form (only literals exist).
package com.quaretec.shr.metadata.objects.dbl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.MetadataForChanges;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.xml.XMLGUIDMapper;

public abstract class DBLExpression {
    private static final String NS = "urn:quaretec-com:shr:dbl";

    private final GUID id;
    private final String name;
    private final String kind;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    /** A new expression waits in MetadataForChanges until it is stored; a read one does not. */
    DBLExpression(GUID id, String name, String kind, boolean isNew) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        if (isNew) MetadataForChanges.addPending(this);
    }

    public GUID getGUID() { return id; }

    public void setProperty(String property, String value) { properties.put(property, value); }

    public String getProperty(String property) { return properties.get(property); }

    /** Appends &lt;dbl:KIND id=".." name=".."&gt;&lt;dbl:property name=".."&gt;value&lt;/dbl:property&gt;..&lt;/dbl:KIND&gt; to the document. */
    public void serializeMeta2XML(Document doc) throws IOException, SAXException {
        Element elem = doc.createElementNS(NS, "dbl:" + kind);
        elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dbl", NS);
        elem.setAttribute("id", id.toString());
        elem.setAttribute("name", name);
        for (Map.Entry<String, String> p : properties.entrySet()) {
            Element prop = doc.createElementNS(NS, "dbl:property");
            prop.setAttribute("name", p.getKey());
            prop.appendChild(doc.createTextNode(p.getValue()));
            elem.appendChild(prop);
        }
        doc.appendChild(elem);
    }

    /** Builds a new expression from its XML form, with the id the mapper gives; it is stored by MetadataForChanges.update. */
    public static GUID serializeFromExpressionXML(Element elem, Metadata meta, MetadataForChanges writeMeta, XMLGUIDMapper mapper)
            throws EpiException {
        GUID id = mapper.getGUID(elem, "id");
        return read(elem, id == null ? meta.getGUID() : id, true).getGUID();
    }

    /** The stored expression of that id, from its XML form. */
    public static DBLExpression readXML(Element elem, GUID id) throws EpiException { return read(elem, id, false); }

    private static DBLExpression read(Element elem, GUID id, boolean isNew) throws EpiException {
        String tag = elem.getNodeName();
        if (!tag.substring(tag.indexOf(':') + 1).equals("literal")) {
            throw new EpiException("EXP_DBL_UNKNOWN_EXPRESSION", "Unknown DBL expression {0}", new Object[] {tag});
        }
        DBLExpression expr = new DBLLiteral(id, elem.getAttribute("name"), isNew);
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) expr.setProperty(((Element) n).getAttribute("name"), n.getTextContent());
        }
        return expr;
    }
}
