/*
 * Entity for a call to another chain by name, with lists of argument and return-value bindings.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class FunctionCall extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public String asu_chain_name;
	public ArrayList asu_function_call_args;
	public ArrayList asu_function_call_retvals;
}
