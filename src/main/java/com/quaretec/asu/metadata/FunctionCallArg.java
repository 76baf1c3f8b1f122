/*
 * Binding for one argument of a called chain: it names the callee parameter and takes its value
 * from a session variable, a node variable, a chain parameter or a constant. serialize writes the
 * name, then each variable or parameter source as an id reference, and the constant last.
 */
package com.quaretec.asu.metadata;

public class FunctionCallArg extends Entity 
{
	// OUTBOUND FIELDS ----------------------------------------
	public String callee_chain_param_name;
	public SessionVar	asu_session_var_key;
	public NodeVar asu_node_var_key;
	public ChainParam asu_chain_param_key;
	public String the_constant;

	public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException
	{
		printStartTag(buf, ctx);
		try {
			serializeField(buf, getClass().getField("callee_chain_param_name"), ctx);
			serializeFieldAsRef(buf, getClass().getField("asu_session_var_key"), ctx);
			serializeFieldAsRef(buf, getClass().getField("asu_node_var_key"), ctx);
			serializeFieldAsRef(buf, getClass().getField("asu_chain_param_key"), ctx);
			// The constant is only written when one is set
			if ( getClass().getField("the_constant").get(this) != null )
				serializeField(buf, getClass().getField("the_constant"), ctx);			
		} catch (IllegalAccessException iae) {
			// Reading the_constant by reflection can raise IllegalAccessException, so this class
			// also handles that case.
			throw new DialogMetaException("EXP_ERROR_GETTING_VALUE_OF_FIELD",
										  "Error getting value of field",
										  iae);						
		} catch (NoSuchFieldException nsfe) {
			throw new DialogMetaException("EXP_NO_SUCH_FIELD",
										  "There is a mismatch between the XML and the java classes");			
		}
		printEndTag(buf);
	}				

}
