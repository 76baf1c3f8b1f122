package com.quaretec.asu.metadata;

/**
 * This class holds static constants which are used to name some values
 * in the configuration tables.
 *
 */
public class MetaConstants
{
	//----------------------------------------------------------------------------------
	// Categories of String objects.
	//----------------------------------------------------------------------------------
	public static final String STRING_CATEGORY_MSG = "msg";
	/**
	 * These strings are stored in the configuration tables, so changing a literal stops existing
	 * rows from matching.
	 */
	public static final String STRING_CATEGORY_ERR = "err";
	public static final String STRING_CATEGORY_UI = "ui";

	// If your table has localizable text, your categories should be stored here, for
	// cache preloading.
	public static final String[] STRING_CATEGORIES = {
		MetaConstants.STRING_CATEGORY_MSG,
		MetaConstants.STRING_CATEGORY_ERR,
		MetaConstants.STRING_CATEGORY_UI };
	
	
	//----------------------------------------------------------------------------------
	// Chain Related Constants
	//----------------------------------------------------------------------------------
	// Below is a collection of constants which are used exclusively in the
	// Chain meta model.  The purpose of this is to avoid having these names
	// hard coded all over the place (or in more than once place, for that matter).
	
	public static final String EVENT_CHAIN_INITIALIZE = "Initialize";
	
	/**
	 * Events raised on a node, next to the chain-level Initialize.
	 */
	public static final String EVENT_NODE_ENTER = "Enter";
	public static final String EVENT_NODE_VALIDATE = "Validate";
	public static final String EVENT_NODE_RESPONSE = "Response";
	public static final String EVENT_NODE_RETURN = "Return";

	/**
	 * Event raised when a transition is followed.
	 */
	public static final String EVENT_TRANSITION_FOLLOW = "Follow";
	
	/**
	 * Node type names as stored for chains.
	 */
	public static final String NODE_TYPE_CONTENT = "Content";
	public static final String NODE_TYPE_FUNCTION_CALL = "FunctionCall";
	public static final String NODE_TYPE_ACTION = "Action";

	/**
	 * The three DBLOG level names.
	 */
	public static final String DBLOG_NONE = "None";
	public static final String DBLOG_BASIC = "Basic";
	public static final String DBLOG_CONVERSATIONAL = "Conversational";

}
