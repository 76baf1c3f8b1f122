// Stand-in for the maker's platform class com.quaretec.shr.metadata.MetadataForChanges: stores the new DBL expressions (those built in code or read from XML) in the table dbl_expression.
package com.quaretec.shr.metadata;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.quaretec.shr.metadata.objects.ApplicationModule;
import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.xml.XMLUtil;

public class MetadataForChanges {
    /** New expressions not stored yet, in creation order. */
    private static final Map<GUID, DBLExpression> PENDING = new LinkedHashMap<GUID, DBLExpression>();

    private Connection connection;

    public static MetadataForChanges getInstance(ApplicationModule module) { return new MetadataForChanges(); }

    /** Called by every new DBL expression. */
    public static void addPending(DBLExpression expr) {
        synchronized (PENDING) {
            PENDING.put(expr.getGUID(), expr);
        }
    }

    public void setConnection(Connection con) { connection = con; }

    /** Inserts the pending expressions, in their XML form, through the connection given by setConnection. */
    public void update(boolean flag) throws EpiException {
        synchronized (PENDING) {
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO dbl_expression (dbl_expression_id, expression_xml) VALUES (?, ?)")) {
                for (Iterator<DBLExpression> it = PENDING.values().iterator(); it.hasNext(); ) {
                    DBLExpression expr = it.next();
                    Document doc = XMLUtil.createDocument();
                    expr.serializeMeta2XML(doc);
                    StringWriter xml = new StringWriter();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
                    ps.setString(1, expr.getGUID().toString());
                    ps.setString(2, xml.toString());
                    ps.executeUpdate();
                    it.remove();
                }
            } catch (Exception e) {
                throw new EpiException("EXP_DBL_SAVE_FAILED", "Cannot store the DBL expressions", e);
            }
        }
    }

    /** A pending expression, else the stored one. */
    public Object getDBLObject(GUID id) {
        DBLExpression expr;
        synchronized (PENDING) {
            expr = PENDING.get(id);
        }
        return expr != null ? expr : Metadata.getInstance().getDBLExpression(id);
    }
}
