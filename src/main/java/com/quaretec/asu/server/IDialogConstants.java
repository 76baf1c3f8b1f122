package com.quaretec.asu.server;

/**
 * Defines constants used by the Dialog Service component.  The category
 * prefixes included in the names provide information about the origin of
 * the URL arguments.  The prefixes are applied as follows:
 * <UL>
 * <li><B>ASU_URL_ARG</B>: used for arguments included in the URL for requests to ASU
 * <li><B>ASU_FORM</B>: used for arguments supplied from the ASU form onto the request
 * <li><B>ASU_CMD</B>: used for command arguments defined for ASU
 * <li><B>ASU_CONTENT</B>: used for JavaScript variables and other arguments that are put into
 * 		the velocity context when navigation is returned to the browser client
 * </UL>
 * In addition to the definitions of arguments for external interfaces,
 * constants are defined for variable names and table names used in the
 * persistent database.
 */
public interface IDialogConstants {

	/**
     * ASU DialogService service name.
     */
	final static String DIALOG_SERVICE = "DialogService";

	/**
	 * Data widget used for a target frame name
	 */
	final static String FRAME_WIDGET_NAME = "target_frame_name";
	
	/**
	 * Data widget used in the form to support both text entry and dropdown selection
	 */
	final static String DROPDOWN_WIDGET_NAME = "source_dropdown";

	/**
	 * Extension parameter name used for specifying a JSP/URL to be used to start
	 * a "dialog viewer" application.  Used by the business processes of login and create.
	 */
	final static String EXTENSION_PARAMETER_START_PAGE = "dialog_viewer_page";
	
	/**
	 * Extension parameter name used for specifying window properties
	 */
	final static String EXTENSION_WINDOW_PROPERTIES = "window_properties";
	
	/**
	 * Extension parameter name used for specifying biomodel object names that
	 * can be used as rendering properties for the named attributes in the uses by
	 * an agent in header-type data displays
	 */
	final static String EXTENSION_FRAME_DIAPLSY_BIO_ATTRS = "header_display_bio_attributes";
	
	/**
	 * URL arguments supplied when a request is posted to ASU from a browser session
	 */
	final static String ASU_URL_ARG_CMD = "cmd";
	/**
	 * These strings are the literal request parameter names. Changing one breaks any request or
	 * page that still sends the old name.
	 */
	final static String ASU_URL_ARG_AGENTID = "agent_id";
	final static String ASU_URL_ARG_CUSTOMERID = "customer_id";
	final static String ASU_URL_ARG_LOCALE = "locale";

	/**
	 * URL arguments used for starting a dialog
	 */
	final static String ASU_URL_ARG_START_CHAIN = "chain";
	final static String ASU_URL_ARG_START_DIALOG = "dialog";
	final static String ASU_URL_ARG_START_DEPLOYMENT = "deployment";

	/**
	 * URL arguments used for sending response id
	 */
	final static String ASU_URL_ARG_RESPONSE_ID = "response_id";

	/**
	 * URL arguments used for sending session id of parked conversation to be
	 * opened
	 */
	final static String ASU_URL_ARG_UNPARK_SESSION = "parkSessionKey";

	/**
	 * URL argument used for sending the node to navigate to
	 */
	final static String ASU_URL_ARG_NAVIGATE_NODE = "navNode";
	
	/**
	 * BioRef for conversation
	 */
	final static String ASU_URL_ARG_CONV_BIOREF = "ConversationBioRef";
	
	/**
	 * hidden channel id parameter for HTML, to be used as <bean:write name="channel"/>
	 */
	final static String ASU_URL_ARG_CHANNEL = "channel";

	/**
	 * parameter to display iteration code
	 */
	final static String ASU_URL_ARG_REFRESH_CODE = "refreshCode";
	
	/**
	 * value for encoding widget
	 */
	final static String ASU_URL_ARG_REQUEST_ENCODING = "encoding";

	/**
	 * Values expected in the ASU_URL_ARG_CMD argument. All but the last equal the method names in
	 * DialogScriptable.js_methods and DialogService. ListParkedDialogs starts with a capital,
	 * unlike listParkedDialogs.
	 */
	final static String ASU_CMD_START = "start";
	final static String ASU_CMD_PARK = "park";
	final static String ASU_CMD_UNPARK = "unpark";
	final static String ASU_CMD_RESPONSE = "response";
	final static String ASU_CMD_NAVIGATE = "navigate";
	final static String ASU_CMD_BACK = "back";
	final static String ASU_CMD_RESPOND_AND_NAVIGATE = "respondAndNavigate";
	final static String ASU_CMD_LIST_PARKED_DIALOGS = "ListParkedDialogs";

	/**
	 * Prefixes used to identify widgets that should be processed specially
	 * when collecting the answers into a Response instance.
	 */

	final static String ASU_FORM_PREFIX_PARAM = "param_";
	final static String ASU_FORM_PREFIX_QUESTION = "Q_";
	/**
	 * Unlike the two prefixes above, this one has no trailing underscore, so any name beginning
	 * with Inscope_BioRef matches.
	 */
	final static String ASU_FORM_PREFIX_RELATED_BIOREF = "Inscope_BioRef";

	/**
	 * The name used for storing the dialog session state object in the HTTP
	 * session object.
	 */
	final static String ASU_SESSIONSTATE_SESS = "asu_sess";
	
	/**
	 * Properties used by the ASU Action processor to identify the action
	 * to be performed given the node URL included in the POST request from
	 * a browser client.
	 */
	final static String ASU_CONTENT_PAGE = "page";
	/**
	 * Same text as ASU_CMD_PARK and ASU_CMD_BACK. A lookup by value cannot tell a content key from
	 * a command.
	 */
	final static String ASU_CONTENT_PARK = "park";
	final static String ASU_CONTENT_BACK = "back";
	final static String ASU_CONTENT_NAVIGATION = "navigation";
	final static String ASU_CONTENT_ERROR = "error";
	final static String ASU_CONTENT_VALIDATION_ERROR = "validationError";
	final static String ASU_CONTENT_TERMINATE = "terminate";
	final static String ASU_CONTENT_COMPLETE = "complete";
	/**
	 * Same text as ASU_URL_ARG_CONV_BIOREF. Changing one without the other makes the request
	 * argument and content key differ.
	 */
	final static String ASU_CONTENT_BIOREF = "ConversationBioRef";

	/**
	 * Constants on the form generated by the javascript widget
	 */
	final static String ASU_CONTENT_PAGE_FORM_BEGIN = "frmScriptBegin";
	final static String ASU_CONTENT_PAGE_FORM_END = "frmScriptEnd";
	final static String ASU_CONTENT_PAGE_FORM_BODY = "frmScriptInputFields";

	/**
	 * table names
	 */

	final static String USER_CONVERSATION_TABLE = "asuop_user_conv";	//user_conv table
	/**
	 * Table names as they appear in SQL. Renaming a constant's value requires the same rename in
	 * the database schema.
	 */
	final static String USER_CONV_DIALOG_TABLE = "asuop_conv_chain";	//conv_chain table
	final static String RELATED_BIOREF_TABLE = "asuop_related_bioref";	//related_bioref table
	final static String UNDO_LOG_TABLE = "asuop_chain_undo_log";
	final static String CONVERSATION_FRAME_TABLE = "asuop_conv_stack_frame";
	final static String FRAME_STEP_TABLE = "asuop_frame_step";
	final static String FRAME_SESS_VAR_TABLE = "asuop_frame_sess_var";
	final static String FRAME_NODE_VAR_TABLE = "asuop_frame_node_var";
	final static String FRAME_CHAIN_PARAM_TABLE = "asuop_frame_chain_param";
	final static String FRAME_CHAIN_RETVAL_TABLE = "asuop_frame_chain_retval";
	final static String CHAIN_RETVAL_TABLE = "asuop_chain_ret_val";
	final static String CHAIN_SESS_VAR_TABLE = "asuop_chain_sess_var";
	final static String CHAIN_NODE_ANS_TABLE = "asuop_chain_node_ans";
	final static String CHAIN_NODE_VAR_TABLE = "asuop_chain_node_var";
	final static String CONV_LOG_TABLE = "asuop_log_conv";
	final static String NODE_LOG_TABLE = "asuop_log_node";
	final static String QUESTION_LOG_TABLE = "asuop_log_question";
	final static String CHAIN_STEP_TABLE = "asuop_chain_step";
	//ChainManager asu_dialog and asu_dialog_parameter tables
	final static String DIALOG_METADATA_TABLE = "asu_dialog";
	final static String DIALOG_PARAMETER_METADATA_TABLE = "asu_dialog_parameter";
	
	/**
	 * privilege name for execution of ASU dialogs(uses to generate privilege codes)
	 */
	final static String EXECUTE_PRIVILEGE = "ExecuteEDialog";
	/**
	 * special values used in UNDO_LOG_TABLE
	 */
	final static int UNDOLOG_FRAME_STACK_ORDER = -1;

	/**
	 * Configuration parameter names
	 */
	public static final String CONFIG_PARKING = "Parking";
	public static final String CONFIG_LOGGING = "ConversationLogging";
	public static final String CONFIG_RPSERVICE = "UseRPService";
	public static final String CONFIG_STARTUP_JAVASCRIPT_FILES = "StartupJavaScriptFiles";
	public static final String CONFIG_ENTRY_PAGE = "EntryPage";
	public static final String CONFIG_LOCALE = "Locale";
	public static final String CONFIG_ANON_USER = "AllowAnonymousUsers";
		
	public static final String CONFIG_RPSERVICE_PROP = "RPIServiceInfo";
	/**
	 * Same text as CONFIG_LOCALE, so both keys cannot sit in one flat property set without
	 * clashing.
	 */
	public static final String CONFIG_RPSERVICE_LOCALE = "Locale";
	public static final String CONFIG_RPSERVICE_NAME = "RPIServiceInfoName";
	public static final String RPSERVICE_NAME = "RealTime";
	
    public static final String WEB_SERVICE_TYPE = "WebServices";
    public static final String WEB_SERVICE_URL_PROPERTY_NAME = "serviceURI";
    /**
     * Fully qualified class names held as strings. Moving or renaming a provider class needs the
     * same change here, and the compiler will not flag a mismatch.
     */
    public static final String WEB_SERVICE_PROVIDER_CLASS = "com.quaretec.asu.xdp.WebServiceProvider";

    public static final String JDBC_TYPE = "SQL";
    public static final String JDBC_PROVIDER_CLASS = "com.quaretec.asu.xdp.JDBCProvider";

    public static final String RPSERVICE_PROVIDER_CLASS = "com.quaretec.asu.xdp.RPProvider";

	/**
	 * Values used for node message categories (in java.lang.String instances)
	 */
	final static String STRING_CATEGORY_MSG = "msg";
	final static String STRING_CATEGORY_ERR = "err";
	final static String STRING_CATEGORY_UI = "ui";
	/**
	 * Lists the three categories above in that order. A new category has to be added both as a
	 * constant and here.
	 */
	final static String[] STRING_CATEGORIES = new String[]{
		STRING_CATEGORY_MSG,
		STRING_CATEGORY_ERR,
		STRING_CATEGORY_UI
	};
		
	/**
	 * Event names
	 */
	final static String EVENT_CHAIN_INITIALIZE = "Initialize";

	final static String EVENT_NODE_ENTER = "Enter";
	final static String EVENT_NODE_VALIDATE = "Validate";
	final static String EVENT_NODE_RESPONSE = "Response";
	final static String EVENT_NODE_RETURN = "Return";
	final static String EVENT_TRANSITION_FOLLOW = "Follow";

	/**
	 * values for node type categories
	 */
	final static String NODE_TYPE_CONTENT = "Content";
	final static String NODE_TYPE_FUNCTION_CALL = "FunctionCall";
	final static String NODE_TYPE_ACTION = "Action";
	
	/**
	 * Values for fields in tables that use symbols for managing options
	 */
	public final static String DBLOG_NONE = "None";
	public final static String DBLOG_BASIC = "Basic";
	public final static String DBLOG_CONVERSATIONAL = "Conversational";

	public final static String CHANNEL_WEB = "Web";
	public final static String CHANNEL_PHONE = "Phone";
	
	final static String METADATA_MANAGER = "ChainManager";

	final static String USER_DATA = "user_data";
	final static String USER_DATA_KEY = "user_data_id";
	final static String USER_NAME = "user_name";
	final static String USER_PREFERENCES = "Preferences";
	final static String USER_REF_CODE = "reference_code";
	final static String USER_PREF_VALUE = "user_pref_value";
	final static String USER_PREF_INSTANCE = "user_pref_instance";
	final static String USER_LOCALE = "locale_name";
	final static String USER_DIALOGS_DEPLOYMENT_DOMAIN = "ref-code-Dialog-Depl-Domain";
	final static String ANONYMOUS_USER = "unknown_user";

}
