/*
 * Wraps a DBL expression as a dialog-metadata entity that holds either the expression object or
 * only its GUID string, and resolves the GUID through the Metadata instance named by the
 * application.name system property when needed. serialize embeds the expression's XML in a
 * ch:dbl_expression_id element tagged with the serializer context id. init rebuilds the expression
 * from such XML into a MetadataForChanges for the context's application module. mySave then writes
 * that pending change set to the database, so writeMeta must be set by init or setWriteMetadata
 * before a save.
 */
package com.quaretec.asu.metadata;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.MetadataForChanges;
import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.xml.XMLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Timestamp;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DBLEntity extends Entity {

	/**
	 * The GUID-based factory sets dblExpressionId and the expression-based factory sets expr;
	 * serialize and init also store the resolved expression here.
	 */
	private DBLExpression expr = null;
	/**
	 * Change set that mySave commits; it is assigned only by init or setWriteMetadata.
	 */
	private MetadataForChanges writeMeta;
	private String dblExpressionId = null;
	
	public DBLEntity() {
	}
	
	private DBLEntity(String dblguid) {
		this.dblExpressionId = dblguid;
		this.guid = dblguid;
	}
	
	private DBLEntity(DBLExpression expr) {
		this.expr = expr;
		this.guid = expr.getGUID().toString();
	}
	
	/**
	 * Returns null for a null GUID instead of an entity; the expression itself is not looked up
	 * until getDBLExpression or serialize needs it.
	 */
	public static DBLEntity get(String dblguid) {
		
		if (dblguid == null)
			return null;
		
		return new DBLEntity(dblguid);
	}

	public static DBLEntity get(DBLExpression expr) {
		
		if (expr == null)
			return null;
		
		return new DBLEntity(expr);
	}

	
	/**
	 * Unlike serialize, this lookup does not store its result in expr, so each call on a GUID-only
	 * entity repeats the Metadata query.
	 */
	public DBLExpression getDBLExpression() {

		if (expr != null)
			return expr;
		
		Metadata meta = Metadata.getInstance(System.getProperty("application.name"));

		return meta.getDBLExpression(new GUID(dblExpressionId));
		
	}

	public void setWriteMetadata(MetadataForChanges meta) {
		
		writeMeta = meta;
	}
	
	public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException
	{

		// Resolves and keeps the expression for entities created from a GUID alone, so later calls
		// reuse it.
		if (expr == null) {
			
			Metadata meta = Metadata.getInstance(System.getProperty("application.name"));
			expr = meta.getDBLExpression(new GUID(dblExpressionId));
		}
		
		buf.append("<ch:dbl_expression_id id=\"");
		buf.append(ctx.getIdForEntity(this));
		buf.append("\">");
		try {
			// The expression writes itself into a fresh DOM document, and the TemplateSerializer
			// renders that document as text placed between the opening and closing tags.
			Document doc = XMLUtil.createDocument();

			expr.serializeMeta2XML(doc);
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			com.quaretec.asu.util.XMLUtil.TemplateSerializer template = new com.quaretec.asu.util.XMLUtil.TemplateSerializer();
			template.serialize(pw, doc);
			// Flushing before the StringWriter's buffer is read makes sure all printed text is
			// included.
			pw.flush();
			pw.close();
			buf.append(writer.getBuffer().toString());
			
		} catch (ParserConfigurationException e) {
			
			// Checked XML, I/O and dialog failures are rethrown as DialogMetaException, which
			// extends a runtime exception type, with the original as the cause.
			throw new DialogMetaException("EXP_EXCEPTION_WHILE_PARSING_XML", "An error occured while parsing xml", e);
		} catch (IOException io) {
			
			throw new DialogMetaException("EXP_EXCEPTION_WHILE_IO", "An error occured while reading xml", io);
		} catch (SAXException sax) {

			throw new DialogMetaException("EXP_EXCEPTION_WHILE_PARSING_XML", "An error occured while parsing xml", sax);
		} catch (EpiDialogException ede) {

			throw new DialogMetaException("EXP_EXCEPTION_WHILE_PARSING_XML", "An error occured while parsing xml", ede);
		}
		buf.append("</ch:dbl_expression_id>");
	}
	
	protected Timestamp mySave(Connection con, 
							   ChainManager mgr, 
							   PersistanceContext ctx) throws DialogMetaException {

		// The caller's connection is handed to the change set before update(true) writes it, and
		// the method returns null rather than a timestamp.
		writeMeta.setConnection(con);
		try {
			writeMeta.update(true);
		} catch(EpiException epi) {
			throw new DialogMetaException("EXP_EXCEPTION_WHILE_SAVING_DBL",
										  "An error occured while saving dbl",
										  epi);
										  
		}
		return null;
	}
	
	protected final void init(org.w3c.dom.Node node, XMLContext context) {

		Element exprElem = (Element) node;
		// Existing metadata is read from the default instance, while imported objects go into the
		// module-specific change set; the context's GUID mapper is passed along so ids in the XML
		// can be mapped.
		Metadata readMeta = Metadata.getInstance();
		
		writeMeta = MetadataForChanges.getInstance(context.getApplicationModule());
		
		try {
			GUID id = DBLExpression.serializeFromExpressionXML(exprElem, readMeta, writeMeta, context.getGUIDMapper());
			// The entity takes the id returned by the import as its guid, and expr is read back
			// from writeMeta so it is the imported object.
			this.guid = id.toString();
			expr = (DBLExpression) writeMeta.getDBLObject(id);
		} catch (EpiException epi) {

			throw new DialogMetaException("EXP_EXCEPTION_WHILE_SERIALIZING_XML", "An error occured while serializing xml", epi);
		} finally {
			// The connection is cleared whether or not the import succeeded, so none stays
			// attached to the change set.
			writeMeta.setConnection(null);
		}
	}
	
}
