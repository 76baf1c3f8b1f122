/*
 * Binding that maps a named return value of a called chain onto a session or node variable;
 * serialize writes the name and then both targets as id references.
 */
package com.quaretec.asu.metadata;

public class FunctionCallRetval extends Entity 
{
	// OUTBOUND FIELDS ----------------------------------------
	public String asu_chain_retval_name;
	public SessionVar asu_session_var_key;
	public NodeVar asu_node_var_key;
	
	public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException
	{
		printStartTag(buf, ctx);
		try {
			serializeField(buf, getClass().getField("asu_chain_retval_name"), ctx);
			serializeFieldAsRef(buf, getClass().getField("asu_session_var_key"), ctx);
			serializeFieldAsRef(buf, getClass().getField("asu_node_var_key"), ctx);
		} catch (NoSuchFieldException nsfe) {
			throw new DialogMetaException("EXP_NO_SUCH_FIELD",
										  "There is a mismatch between the XML and the java classes");			
		}
		printEndTag(buf);
	}	
}
