package com.quaretec.asu.util;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.ASUGlobal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Miscellaneous XML utilities.
 *
 */
public class XMLUtil
{
	// ========================================================================
	// SAX Methods
	// ========================================================================
	protected static ASUEntityResolver _asuEntityResolver = new ASUEntityResolver();
	/**
	 * Both handler and resolver are single shared instances; neither holds any fields, so one
	 * instance can serve every parser at once.
	 */
	protected static ASUErrorHandler _asuErrorHandler = new ASUErrorHandler();

	/**
	 * Returns the EntityResolver to use when creating XML DOM Parsers for ASU.
	 */
	public static EntityResolver getASUSchemaEntityResolver()
	{
		return _asuEntityResolver;
	}

	/**
	 * Returns the ErrorHandler to use when creating XML DOM Parsers for ASU.
	 */
	public static ErrorHandler getSAXErrorHandler()
	{
		return _asuErrorHandler;
	}

	/**
	 * ASU EntityResolver.
	 */
	protected static class ASUEntityResolver implements EntityResolver
	{
		final static String URN_ASU_SCHEMA_PREFIX = "urn:epiphany-com:asu:schemas:";
		final static String ASU_SCHEMA_PKG = "com/quaretec/asu/schemas/";

		/**
		 * Only system ids starting with the ASU URN prefix are resolved, from the classpath. The
		 * rest of the id is appended to the schema package, so
		 * "urn:epiphany-com:asu:schemas:a.xsd" loads "com/quaretec/asu/schemas/a.xsd". Returning
		 * null for any other id lets the parser open it the usual way.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException
		{
			if (systemId.startsWith(URN_ASU_SCHEMA_PREFIX))
			{
				String schemaFilename = systemId.substring(URN_ASU_SCHEMA_PREFIX.length());
				InputSource src = new InputSource();
				src.setSystemId(systemId);
				InputStream inSchema;
				try
				{
					inSchema = ASUGlobal.loadResource(ASU_SCHEMA_PKG + schemaFilename);
				}
				catch (Exception ex)
				{
					// Any load failure is wrapped so that the parser reports it as a SAXException.
					throw new SAXException(ex);
				}
				src.setByteStream(inSchema);
				// Under SAX a character stream takes precedence over the byte stream, so the
				// schema is decoded by this reader with the platform default charset.
				src.setCharacterStream(new InputStreamReader(inSchema));
				return src;
			}
			else
			{
				return null;
			}
		}
	}

	public static class ASUErrorHandler extends DefaultHandler
	{
		protected String getLineInfo(SAXParseException e)
		{
			return TextUtil.substFormat("[Line {0}, Col {1}]", Integer.toString(e.getLineNumber()), Integer.toString(e.getColumnNumber()));
		}

		/**
		 * Warnings are dropped, while errors and fatal errors are rethrown. This ends the parse at
		 * the first validation error instead of only reporting it.
		 */
		public void warning(SAXParseException e) throws SAXException
		{
		}

		public void error(SAXParseException e) throws SAXException
		{
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXException
		{
			throw e;
		}
	}

	/**
	 * Writes an exception as a fault element, including its stack trace.
	 */
	public static void printFaultXML(Exception ex, PrintWriter s)
	{
		// The message and stack trace go inside CDATA sections, so angle brackets and ampersands
		// in them are written without escaping.
		s.print("<fault>");
		s.print("<message><![CDATA[");
		s.print(ex.toString());
		s.print("]]></message>");
		s.print("<stacktrace><![CDATA[");
		ex.printStackTrace(s);
		s.print("]]></stacktrace>");
		s.print("</fault>");
	}

	// ========================================================================
	// DOM Methods
	// ========================================================================

	/**
	 * This is a convenience method that returns the value of the first
	 * child node of this element
	 */
	public static String eltValue(Node elt)
	{
		Node child = elt.getFirstChild();
		// Only the first child is read, so text split across several nodes yields just its first
		// piece. The result is null when there are no children, or when the first child is an
		// element.
		return (child != null) ? child.getNodeValue() : null;
	}

   /**
    * Retrieves a specific child element of this node.
    * @param idxChild	the index of the element to retrieve (base zero)
    */
	public static Element eltChild(Node elt, int idxChild)
	{
		// The index counts element children only, skipping text and comments. An index out of
		// range throws ArrayIndexOutOfBoundsException.
		return ((XMLUtil.eltChildren(elt)))[idxChild];
	}

	/**
	 * This is a convenience method that returns the string value of a particular
	 * child of this element
	 */
	public static String eltChildValue(Node elt, int idxChild) {
		return eltValue(eltChild(elt, idxChild));
	}

	/**
	 * Returns true if this element has any element children.
	 */
	public static boolean hasChildElements(Node elt)
	{
		return getFirstChildElement(elt) != null;
	}

	/**
	 * Returns the first element child of a particular node.
	 * @return the first element child or null if no children exist
	 */
	public static Element getFirstChildElement(Node elt)
	{
		NodeList nl = elt.getChildNodes();
		// Whitespace text, comments and other non-element nodes are skipped.
		for(int i=0;i<nl.getLength();++i)
   		{
			Node child = nl.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element)child;
			}
		}
		return null;
	}

	/**
	 * Returns the last element child of a particular node.
	 * @return the last element child or null if no children exist
	 */
	public static Element getLastChildElement(Node elt)
	{
		NodeList nl = elt.getChildNodes();
		for(int i=nl.getLength()-1;i>=0;--i)
   		{
			Node child = nl.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
   			return (Element)child;
			}
		}
		return null;
	}

	/**
	 * Returns element children in document order, as an empty array, never null, when there are
	 * none.
	 */
	public static Element[] eltChildren(Node elt)
	{
		NodeList nl = elt.getChildNodes();
		ArrayList childrenTmp = new ArrayList();
		for(int i=0;i<nl.getLength();++i)
   		{
			Node child = nl.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				childrenTmp.add(child);
			}
		}
		Element[] children = new Element[childrenTmp.size()];
		for(int i=0;i<childrenTmp.size();++i)
		{ 
			children[i] = (Element)childrenTmp.get(i);
		}
		return children;
	}


	// ========================================================================
	// Iterator Class
	// ========================================================================

	/**
	 * Iterates through the element nodes of a particular node.
	 */
	public static class ElementChildIterator
	{
   	/**
   	 * Always holds the element the next call returns, or null once the children are used up.
   	 */
   	Node _nodCurChild;
   	
   	public ElementChildIterator(Node nod)
		{
			_nodCurChild = getFirstChildElement(nod);
		}

		public boolean hasNext()
		{
			return _nodCurChild != null;
		}

		public Element next()
		{
			Node nodNext = _nodCurChild;
			// After the end, next returns null instead of throwing.
			if (nodNext == null) return null;

			// move to the next element child node of the owner node 
			short type = 0;
			// Moves past non-element siblings now, so hasNext tells whether another element
			// remains.
			do
			{
				_nodCurChild = _nodCurChild.getNextSibling();
				if (_nodCurChild == null) return (Element)nodNext;
				type = _nodCurChild.getNodeType();
			} while(type != Node.ELEMENT_NODE);
			
			return (Element)nodNext;
		}
	}

	// ========================================================================
	// Convenience String Building Methods
	// ========================================================================

	public static String tag(String name)
	{
		return new StringBuffer().append("<").append(name).append(">").toString();
	}

	public static String endtag(String name)
	{
		return new StringBuffer().append("</").append(name).append(">").toString();
	}

	/**
	 * Format a date for XSD.
	 */
	protected static SimpleDateFormat _dateFmtXSD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * Return a date string in XSD format.
	 */
	public static synchronized String getXSDDate(Date d)
	{
		// SimpleDateFormat is not thread-safe, so the shared instance is used only under this
		// lock. The pattern has no zone offset, so the time is given in the JVM default time zone.
		return _dateFmtXSD.format(d);
	}

	/**
	 * Null input gives an empty string. Only the character after '&' picks the replacement, and a
	 * fixed count of characters is then skipped without being read. A trailing '&', or one
	 * followed by another letter, is copied as is.
	 */
	public static String denormalize(String s)
	{
		StringBuffer str = new StringBuffer();
	
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			if (ch == '&' && (i+1 < len))
			{
				switch (s.charAt(i+1))
				{
					case 'a':
						{
							// With the loop's own increment this moves past "amp;": for "&amp;" at
							// i=0, i becomes 4, then 5, just past the ';'.
							i += 4;
							str.append('&');
							break;
						}
					case 'l':
						{
							i += 3;
							str.append('<');
							break;
						}
					case 'g':
						{
							i += 3;
							str.append('>');
							break;
						}
					case 'q':
						{
							i += 5;
							str.append('"');
							break;
						}
					default:
						{
							str.append(ch);
							break;
						}
				}
			}
			else
			{
				str.append(ch);
			}
		}
		return str.toString();
	}
	
	/**
	 * Null input gives an empty string. The apostrophe is not escaped, so attribute values must be
	 * double-quoted, as printElement does.
	 */
	public static String normalize(String s)
	{
		StringBuffer str = new StringBuffer();
	
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '<':
					{
						str.append("&lt;");
						break;
					}
				case '>':
					{
						str.append("&gt;");
						break;
					}
				case '&':
					{
						str.append("&amp;");
						break;
					}
				case '"':
					{
						str.append("&quot;");
						break;
					}
				default:
					{
						str.append(ch);
					}
			}
		}
		return str.toString();
	}

	// ========================================================================
	// Classes for serializing DOM templates
	// ========================================================================

	/**
	 * An algorithm to spit out a simple element to a stream or writer. This 
	 * class formats elements on a single line for flexibility and is a basis to
	 * create other template renderers by subclassing.
	 */
	public static class TemplateSerializer
	{
		/**
		 * Serializes a particular node and its subtree to a stream.
		 * @param out 	the out stream
		 * @param nod	the node to print
		 * @throws EpiDialogException if the template cannot be serialized to a stream
		 */
		public void serialize(PrintWriter out, Node nod) throws EpiDialogException
		{
			printNode(out, nod, null);
		}

		/**
		 * Text and CDATA made only of whitespace are dropped, while other text is printed whole
		 * and escaped; CDATA is written as plain text, not as a CDATA section. Comments and
		 * processing instructions are not written. contextArg goes unchanged to every child so
		 * that subclasses can use it.
		 */
		protected void printNode(PrintWriter out, Node nod, Object contextArg) throws EpiDialogException
		{
			if (nod.getNodeType() == Node.TEXT_NODE ||
				 nod.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				String text = nod.getNodeValue();
				if (text.trim().length() > 0)
				{
					out.print(normalize(text));
				}
			}
			else if (nod.getNodeType() == Node.ELEMENT_NODE)
			{
				printElement(out, (Element)nod, contextArg);
			}			
			else if (nod.getNodeType() == Node.DOCUMENT_NODE)
			{
				// For a document, only the root element is written.
				printNode(out, ((Document)nod).getDocumentElement(), contextArg);
			}
		}

		protected void printElement(PrintWriter out, Element elt, Object contextArg) throws EpiDialogException
		{
			out.print('<');
			out.print(elt.getNodeName());
			NamedNodeMap attrs = elt.getAttributes();
			// Attributes come out in NamedNodeMap order, which DOM does not promise to match
			// source order.
			for (int i=0; i<attrs.getLength(); i++)
			{
				Node attr = attrs.item(i);
				out.print(' '); 
				out.print(attr.getNodeName());
				out.print("=\"");
				out.print(normalize(attr.getNodeValue()));
				out.print('"');
			}
			// Every element gets an open and a close tag, even when empty.
			out.print('>');
			NodeList children = elt.getChildNodes();
			for (int i=0; i<children.getLength(); i++)
			{
				printNode(out, children.item(i), contextArg);
			}
			out.print("</");
			out.print(elt.getNodeName());
			out.print('>');
		}
	}

	// ========================================================================
	// XML Servlet Helper Methods
	// ========================================================================

	/**
	 * Initialize an HttpServletResponse to return an XML document. Returns the
	 * Writer to write to.
	 */
	public static PrintWriter getServletXMLWriter(HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/xml; charset=UTF-8");

		// The writer encodes UTF-8 to match the declared content type. The caller must flush or
		// close it, since this PrintWriter does not flush by itself.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));
		return out;
	}
}
