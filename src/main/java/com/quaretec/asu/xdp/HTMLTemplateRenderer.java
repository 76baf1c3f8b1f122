/*
 * Parses the template string given to init into a DOM and writes it back out, expanding asu:
 * elements against the recordset also given to init, so init must be called before render.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.util.IntBox;
import com.quaretec.asu.util.XMLUtil;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HTMLTemplateRenderer implements XDP.IXDPRenderer
{

	XDP.Recordset _xdprs;
	String _template;

	public void init(String template, XDP.Recordset xdprs, ASUSession asuSess)
	{
		_xdprs = xdprs;
		_template = template;
	}

	public void render(PrintWriter out) throws EpiDialogException
	{
		try
		{
			// Any failure in parsing or serializing, including an EpiDialogException from the
			// serializer, is rewrapped under this single render error code.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of template parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(_template)));
			HTMLTemplateSerializer ser = new HTMLTemplateSerializer();
			ser.serialize(out, doc);
		}
		catch (Exception ex)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_RENDER_HTML", "HTML Template Render failed", ex);
		}
	}

	protected class HTMLTemplateSerializer extends XMLUtil.TemplateSerializer
	{
		protected void printElement(PrintWriter out, Element elt, Object contextArg) throws EpiDialogException
		{
			// Elements without the asu: prefix print unchanged; asu: elements other than for-each
			// and field print nothing, and neither do their children.
			if (!elt.getNodeName().startsWith("asu:"))
			{
				super.printElement(out, elt, contextArg);
			}
			else if (elt.getNodeName().equals("asu:for-each"))
			{
				NodeList children = elt.getChildNodes();
				// Only the children repeat, once per row, with the row index as context: three
				// rows print them three times, zero rows not at all.
				for (int idxRow=0; idxRow<_xdprs.getRowCount(); idxRow++)
				{
					for (int i=0; i<children.getLength(); i++)
					{
						printNode(out, children.item(i), IntBox.get(idxRow));
					}
				}
			}
			else if (elt.getNodeName().equals("asu:field"))
			{
				// Needs a row index from an enclosing for-each; at top level the context is null,
				// so the cast and unboxing fail and render reports its error.
				out.print(XMLUtil.normalize(String.valueOf(_xdprs.getColValue(((Integer)contextArg).intValue(), elt.getAttribute("name")))));
			}
		}
	}
}
