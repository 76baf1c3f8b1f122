/*
 * Target of a navigation step, which points at a dialog node; serialize writes that node only as
 * an id reference inside the entity's tags.
 */
package com.quaretec.asu.metadata;

public class NavStepDestination extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public Node asu_node_key;
	
	public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException
	{
		printStartTag(buf, ctx);
		try {
			serializeFieldAsRef(buf, getClass().getField("asu_node_key"), ctx);
		} catch (NoSuchFieldException nsfe) {
			throw new DialogMetaException("EXP_NO_SUCH_FIELD",
										  "There is a mismatch between the XML and the java classes");			
		}
		printEndTag(buf);
	}						
	
}
