package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.IEventHandler;
import com.quaretec.asu.metadata.TransitionHandler;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.error.EpiDataException;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.LookupAttributeDomain;
import com.quaretec.shr.scriptable.EJBHelper;
import com.quaretec.shr.scriptable.EmailScriptable;
import com.quaretec.shr.scriptable.RouterHelper;
import com.quaretec.shr.scriptable.WorkflowHelper;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.profiling.PerfMonitor;
import com.quaretec.shr.workflow.scriptable.WfScriptableUtil;

import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** 
 * The class contains all code needed to initialize the runtime
 * JavaScript environment. The class also contains all super classes 
 * for objects visible to the JavaScript scripts.
 *
 */
public class JSRuntime 
{	
	/**
	 * Messages from the JavaScript runtime are logged under the DialogServiceBean category.
	 */
	private static ILoggerCategory _log = 
		LoggerFactory.getInstance(DialogServiceBean.class);
	
	
	/** This method initializes the global scope for the JavaScript engine */
	public static void init() throws Exception
	{
		// Context.enter binds a context to the current thread. The matching exit in finally has to
		// run on every path, or the thread keeps the context.
		Context cx = Context.enter();
		
		try
		{
			// Initialize the standard JavaScript object scope
	        ASUGlobal.standardObjScope = cx.initStandardObjects(null);
	        
	        // Define Runtime, Logging and Log classes in the global scope
	        defineRuntimeObject (ASUGlobal.standardObjScope, "Runtime", new Runtime());
	        // Runtime, Logging and Log are three separate Runtime instances, so scripts can call
	        // the same logging functions under any of the three names.
	        defineRuntimeObject (ASUGlobal.standardObjScope, "Logging", new Runtime());
	        defineRuntimeObject (ASUGlobal.standardObjScope, "Log", new Runtime());
	        
	        // Load custom JavaScript functions
	        String jsOnLoad = ASUGlobal.getJavaScriptFiles();
	        // The property holds a comma-separated list of script files. Empty tokens are skipped,
	        // but tokens are not trimmed. For example, "a.js, b.js" loads "a.js" and then " b.js",
	        // with the leading space.
	        if(jsOnLoad != null)
	        {
	        	StringTokenizer st = new StringTokenizer(jsOnLoad, ",");
	        	while(st.hasMoreTokens())
	        	{
	        		String jsFilename = st.nextToken();
	        		_log.info("LOG_DIALOGS_JS_STARTUP", "Loading startup JavaScript file {0}",
	        			0L, jsFilename);
        			// FileReader resolves relative names against the working directory and decodes
        			// with the platform default charset.
        			FileReader jsReader = new FileReader(jsFilename);
        			try {
        				cx.evaluateReader(ASUGlobal.standardObjScope, jsReader, 
        					jsFilename, 1, null);
        			}
        			finally {jsReader.close();}
	        	}
	        }
        		        
	        // Define Email object in the global scope
	        EmailScriptable email = new EmailScriptable();
	        // Email and the helper classes are defined after the startup files. Top-level code in
	        // those files cannot reach them while loading, but functions that look them up later
	        // at call time can.
	        defineRuntimeObject(ASUGlobal.standardObjScope, "Email", email);
	        
	        // defineClass registers these classes as constructors in the shared scope, so every
	        // request scope can reach them through its prototype.
	        ScriptableObject.defineClass(ASUGlobal.standardObjScope, EJBHelper.class);	// EJBHelper class
	        ScriptableObject.defineClass(ASUGlobal.standardObjScope, WorkflowHelper.class);	// WorkflowHelper class
	        ScriptableObject.defineClass(ASUGlobal.standardObjScope, RouterHelper.class);// RouterHelper class
	        
		}
		finally {Context.exit();}           
	}
	
	/**
	 * Pairs a global name with an object to add to one handler's scope. The object's class must
	 * follow the js_methods rule of defineRuntimeObject.
	 */
	public static class RuntimeAPI
	{
		public String name;
		public ScriptableObject obj;
		public RuntimeAPI(String name, ScriptableObject obj) {this.name = name; this.obj = obj;}
	}
	
	/** Checks whether the specified event handler needs to be executed and, 
	 * if yes, executes it.
	 * @param handler <code>IEventHandler</code> specifying the event handler to execute.
	 * This can be either <code>TransitionHandler</code> or <code>NodeEventHandler</code>.
	 * @param firingObjectName name of the node or chain that fired this event.
	 * @param asuSess <code>ASUSession</code> specifying the session object for current request.
	 * @param <code>runtimeAPIs</code> is an array of additional (non-default) runtime API's to be
	 * included into the runtime jstate
	 * @throws EpiDialogException if compilation or runtime exeception occurs as a result of the
	 * execution of this handler	 
	 */								
	public static void execute (IEventHandler handler, String firingObjectName, 
								ASUSession asuSess, RuntimeAPI[] runtimeAPIs)
		throws EpiDialogException	
	{
		// Nothing to do if there is no handler, or handler source is not provided
		if (handler == null || handler.getHandlerSource() == null)
			return;
			
		// The context is entered before the try so that the finally block only ever exits a
		// context that was actually entered.
		Context cx = Context.enter();
		String nodeName = null;
		// -1 stands for "no event started" when platform profiling is off.
		int perfHandle = PerfMonitor.isPlatformEnabled() ? PerfMonitor.startEvent(
							JSRuntime.class, "JavaScript Extension Invocation in E.Dialogs") : -1;
		try
		{
	        // Create an empty scope object for this request. This new empty scope shares
	        // all standard classes with out standard global scope and inherits from it. It does
	        // not have a parent scope.
	        Scriptable instanceScope = cx.newObject(ASUGlobal.standardObjScope);
	        instanceScope.setPrototype(ASUGlobal.standardObjScope);
	        // A null parent makes the instance scope the top-level scope for this evaluation, so
	        // name lookup ends at its prototype chain.
	        instanceScope.setParentScope(null);        
	        
			// Now add this session handle to the global objects, so it
			// can be used by other objects that require it	    	
			defineRuntimeObject (instanceScope, "Dialog", new Dialog(asuSess));
			defineRuntimeObject (instanceScope, "Session", new Session(asuSess));			
	        defineRuntimeObject (instanceScope, "ReturnValues", new ReturnValues(asuSess));	        	        	        
	        defineRuntimeObject (instanceScope, "ChainParams", new ChainParams(asuSess));	        	        	        
			defineRuntimeObject (instanceScope, "LookupAttrDomain", new LookupAttrDomain());
			defineRuntimeObject (instanceScope, "ApplicationObject", new RelatedBio(asuSess));
					
			// Node wrappers exist only when the session has a current node. For transition
			// handlers the wrapper is named "SourceNode", otherwise "Node". A script that refers
			// to a name that was not defined fails with a JavaScript error.
			if (asuSess.getCurrentNode() != null)
			{
				nodeName = asuSess.getCurrentNode().asu_node_name;
				// Transition handlers see the current node under "SourceNode", and all other
				// handlers under "Node".
				String currentNodeAPIName = (handler instanceof TransitionHandler ? "SourceNode" : "Node");
				defineRuntimeObject (instanceScope, currentNodeAPIName, 
					new Node(asuSess.getCurrentNode(), asuSess.getNodeVars()));
			}				
				
			// Extra APIs are defined after the defaults, so an entry that reuses a default name
			// such as "Dialog" replaces that object for this call.
			if (runtimeAPIs != null)
			{			
				for(int i = 0; i < runtimeAPIs.length; i++)
				{
					RuntimeAPI api = runtimeAPIs[i];
					defineRuntimeObject(instanceScope, api.name, api.obj);
				}
			}
					    	
	    	// The source is read again here, after the null check at entry.
	    	String handlerSource = handler.getHandlerSource();
	
			// The optimization level is set on each entered context because it is a per-context
			// setting.
			cx.setOptimizationLevel(ASUGlobal.jsOptimizationLevel);
			// The source name combines the firing object and event name, for example
			// "Start_onEnter". This is the name EcmaError reports as its source.
			cx.evaluateString(instanceScope, handlerSource, 
				firingObjectName + "_" + handler.getEventName(), 1, null);
		}
		catch (JavaScriptException jsx)
		{
			// When the value thrown out of the script is itself an EpiDialogException, such as one
			// raised by a host method's validation below, it is rethrown as is so its own message
			// code reaches the caller instead of the generic one.
			if (jsx.getValue() instanceof EpiDialogException)
				throw (EpiDialogException)jsx.getValue();
			else throw new EpiDialogException(
				"EXP_DIALOGS_JS_UNCAUGHT_EXP",
				"JavaScript exception in handler {1} fired by {2} in Dialog {3} at node {4}: {0}",
				new Object [] {jsx.getMessage(), handler.getEventName(), 
					firingObjectName, asuSess.getCurrentChain().asu_chain_name, nodeName});
		}
		catch (EcmaError ee)
		{
			// Message indexes 0 to 4 carry the script position and error, and 5 to 8 carry the
			// handler context. nodeName stays null when there was no current node.
			throw new EpiDialogException(
				"EXP_DIALOGS_JS_ERROR",
				"JavaScript error in handler {5} fired by {6} in Dialog {7} at node {8} : {0} [line {1}, col {2}] {3}: {4}",
				new Object [] {ee.getSourceName(), Integer.toString(ee.getLineNumber()), 
					Integer.toString(ee.getColumnNumber()), ee.getName(), ee.getMessage(), handler.getEventName(),
					firingObjectName, asuSess.getCurrentChain().asu_chain_name, nodeName});			
		}
		catch (Throwable ex)
		{
			// Any other failure, including Java errors, is wrapped with the original exception
			// kept as the cause.
			throw new EpiDialogException("EXP_DIALOGS_EVENT_HANDLER_FAILURE",
				"Event handler {0} execution failed in Dialog {1} fired by {2} at node {3}",
				0L, ex, new Object [] {handler.getEventName(), 
					asuSess.getCurrentChain().asu_chain_name, firingObjectName, nodeName});						
		}
		finally
		{
			// The context is exited before the profiling event is stopped. The handler source
			// serves as the event description.
			Context.exit();
			if(PerfMonitor.isPlatformEnabled())
				PerfMonitor.stopEvent(perfHandle, null, handler.getHandlerSource());
		}
	}
						
	/** Checks whether the specified event handler needs to be executed and, 
	 * if yes, executes it.
	 * @param handler <code>IEventHandler</code> specifying the event handler to execute.
	 * This can be either <code>TransitionHandler</code> or <code>NodeEventHandler</code>.
	 * @param firingObjectName name of the node or chain that fired this event.
	 * @param asuSess <code>ASUSession</code> specifying the session object for current request.
	 * @throws EpiDialogException if compilation or runtime exeception occurs as a result of the
	 * execution of this handler	 
	 */								
	public static void execute (IEventHandler handler, String firingObjectName, 
								ASUSession asuSess)
		throws EpiDialogException
	{
		// Same as the four-argument form with no extra APIs.
		execute(handler, firingObjectName, asuSess, null);
	}
	
	/** 
	 * Encapsulates <code>DefaultAnswers</code> object that allows updating
	 * the default answers for questions.
	 */
	 public static class DefaultAnswers extends ScriptableObject
	 {
	 	/** Contains the list of functions. */
		 public static String [] js_methods = {"put","setDefaultAnswer"};
		
		/** Returns the class name. */
		 public String getClassName () { return "DefaultAnswers"; }
    	
		 protected ASUSession _sess;
		 /**
		  * Writes go straight into the map supplied by the constructor, so the owner of that map
		  * sees every update.
		  */
		 protected HashMap _defaults;
    	
    	/** Constructs new <code>DefaultAnswers</code> object.
    	 * @param sess <code>ASUSession</code> specifying the ASU
    	 * session object. */
		 public DefaultAnswers (ASUSession sess, HashMap defaults)
		 {
		 	// Both setters need the session to have a current node, because they check the
		 	// question name against that node's question set.
		 	_sess = sess;
		 	_defaults = defaults;
		 }
    	
    	/** Sets new default value for the specified question.
    	 * @param questionName <code>java.lang.String</code> specifying
    	 * the question name. It must be valid for this node.
    	 * @param value <code>java.lang.String</code> specifying the new
    	 * default value for the specified question. 
		  * @throws EpiDialogException */
		 public void setDefaultAnswer (String questionName, String value) 
		 	throws EpiDialogException
		 {
    		// Make sure the question is valid for this node
			  if (!_sess.getCurrentNode ().asu_questions_nf.contains (questionName))
			  	throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_QUESTION", 
			  		"JavaScript: Undefined question {0} for node {1}",
			  		new Object [] {questionName, _sess.getCurrentNode().asu_node_name});
    				
    		// Put it into the defaults
				  _defaults.put (questionName, value);
				}	
				
	
					/** Sets new default value for the specified question.
						* @param questionName <code>java.lang.String</code> specifying
						* the question name. It must be valid for this node.
						* @param value <code>java.lang.String</code> specifying the new
						* default value for the specified question. 
						* @throws EpiDialogException */
					public void put (String questionName, String value) throws EpiDialogException
					{
						// Make sure the question is valid for this node
						if (!_sess.getCurrentNode ().asu_questions_nf.contains (questionName))
							throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_QUESTION", 
								"JavaScript: Undefined question {0} for node {1}",
								new Object [] {questionName, _sess.getCurrentNode().asu_node_name});
				
						// Put it into the defaults
						_defaults.put (questionName, value);
					}
	 }
	 
	/** Encapsulates <code>Validator</code> object that allows updating
	 * the current node's validation result from within the handlers. 
	 */
	public static class Validator extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"setValid", "setInvalid"};
		
		/** Returns the class name. */
    	public String getClassName () { return "Validator"; }
    	
		/**
		 * A node counts as valid until a handler calls setInvalid.
		 */
		protected boolean _isValid = true;
	    	protected String _errorMsg;
	    	
		/**
		 * setValid does not clear the error message, so callers should read getErrorMsg only when
		 * isValid returns false.
		 */
		public boolean isValid () { return _isValid; }
		public String getErrorMsg () { return _errorMsg; }

    	   	
    	/** Sets the current node as "valid". */
    	public void setValid () { _isValid = true; }
    	
		/** Sets the current node as "invalid". */
		public void setInvalid (String errorMsg) 
		{
			_isValid = false;
			_errorMsg = errorMsg;
		}	    	
	}
	
	/** Encapsulates <code>ContentOut</code> class that provides interface to the 
	 * print buffer used by ASU. 
	 */
	public static class ContentOut extends ScriptableObject
	{
 		/** Contains the list of methods available in <code>ContentOut</code> class. */
		public static String [] js_methods = {"print"};

		/** Returns the class name. */
    	public String getClassName () { return "ContentOut"; }
	
		protected PrintWriter _out;
	
		public ContentOut (PrintWriter out) { _out = out; }
	
		public void print (String s)
		{
			// No flush happens here. A null string prints as "null", as PrintWriter does.
			_out.print(s);
		}
	}
	
	/** Encapsulates <code>Answers</code> class that provides interface to
	 * the cache of question answers for the current node.
	 */
	public static class Answers extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"get", "getAnswer"};

		/** Returns the class name. */
    	public String getClassName () { return "Answers"; }
    	
    	protected ASUSession _sess;
    	
    	/** Constructs new <code>Answers</code> object.
    	 * @param sess <code>ASUSession</code> specifying the ASU
    	 * session object. */    	
    	public Answers (ASUSession sess)
    	{
    		// get and getAnswer behave the same. Both accept only question names defined for the
    		// current node.
    		_sess = sess;
    	}
    	
    	/** Returns question answer for the specified question.
    	 * @param questionName <code>java.lang.String</code> specifying
    	 * the question name. It must be valid for this node. 
    	 * @throws EpiDialogException */
    	public String get (String questionName) throws EpiDialogException
    	{    	
    		// Make sure the question is valid for this node
    		if (!_sess.getCurrentNode().asu_questions_nf.contains (questionName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_QUESTION", 
    				"JavaScript: Undefined question {0} for node {1}",
    				new Object [] {questionName, _sess.getCurrentNode().asu_node_name});
    		    		
    		// Now return the answer
    		return (_sess.getAnswer (questionName));
    	}

    	/** Returns question answer for the specified question.
    	 * @param questionName java.lang.String specifying
    	 * the question name. It must be valid for this node. 
    	 * @throws EpiDialogException */
    	public String getAnswer (String questionName) throws EpiDialogException
    	{    	
    		// Make sure the question is valid for this node
    		if (!_sess.getCurrentNode().asu_questions_nf.contains (questionName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_QUESTION", 
    				"JavaScript: Undefined question {0} for node {1}",
    				new Object [] {questionName, _sess.getCurrentNode().asu_node_name});
    		    		
    		// Now return the answer
    		return (_sess.getAnswer (questionName));
    	} 
	}
	
	/** Encapsulates <code>ASUSession</code> class to allow calling methods 
	 * on instances of this class.
	 */
	public static class Session extends ScriptableObject
	{
	   	/** Contains the list of functions. */
		public static String [] js_methods = {"get", "put", "getAgentID", 
			"getCustomerID", "setAgentID", "setCustomerID", "getLocale", 
			"setLocale"};

		/** Returns the class name. */
	    public String getClassName () { return "Session"; }
	    	
	    protected ASUSession _sess;
	    	
    	/** Constructs new <code>Session</code> object.
    	 * @param sess <code>ASUSession</code> specifying ASUSession object.
    	 */    	
    	public Session (ASUSession sess)
   	 	{
    		// put stores through putSessVar, the same store that get and the Dialog variable
    		// methods read.
    		_sess = sess;
   	 	}
	    	
	    /** Accesses vriables exposed by ASUSession.
	     * @param varName <code>java.lang.String</code> specifying
	     * the variable name as defined for current chain. 
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if varName is not a legal session variable name for this chain. 
	     */
    	public Object get (String varName) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
	    			new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
	    				_sess.getCurrentNode().asu_node_name});
	    			
    		// Session variables must be declared for the current chain. A declared but unset
    		// variable comes back as JavaScript undefined, not null.
    		String value = _sess.getSessVar (varName);
    		return value != null ? value : Context.getUndefinedValue();
    	}
	    	
	    /** Allows setting variables for the current session.
		 * @param varName <code>java.lang.String</code> specifying
		 * the variable name as defined for current chain. 
		 * @throws EpiDialogException <code>EpiDialogException</code>
		 * thrown if varName is not a legal session variable name for this chain. */
    	public void put (String varName, String value) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Put the value in temporary cache
    		_sess.putSessVar (varName, value);
    	}

		/** Convenience method for accessing agent ID.*/
	    public String getAgentID () { return _sess.getAgentID(); }
	    /** Convenience method for setting agent ID. */
    	public void setAgentID (String id) { _sess.setAgentID(id); }
    	
    	/** Convenience method for accessing customer ID. */
    	public String getCustomerID () { return _sess.getCustomerID(); }
    	/** Convenience method for setting customer ID. */
    	public void setCustomerID (String id) { _sess.setCustomerID(id); }
    	/** Convenience method for accessing agent locale. */
		public String getLocale () { return _sess.getAgentLocaleAsString(); }
        /** Convenience method for setting agent locale. */
    	public void setLocale (String locale) { _sess.setAgentLocale(locale); }
	}
	
	/** Encapsulates <code>ChainParams</code> object that allows runtime
	 * access to the parameters passed to this chain.
	 */
	public static class ChainParams extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"get"};

		/** Returns the class name. */
    	public String getClassName () { return "ChainParams"; }
    	
    	protected ASUSession _sess;
    	
    	/** Constructs new <code>ChainParams</code> object.
    	 * @param sess <code>ASUSession</code> specifying the ASU
    	 * session object. */    	
    	public ChainParams (ASUSession sess)
    	{
    		// Parameter names are checked against the current chain. The error message also reads
    		// the current node's name.
    		_sess = sess;
    	}
    	
    	/** Returns the value of the specified chain parameter.
    	 * @param name <code>java.lang.String</code> specifying
    	 * the name of the parameter to be returned. 
    	 * @throws EpiDialogException */
    	public String get (String name) throws EpiDialogException
    	{
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_params_nf.contains (name))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_PARAM",
    				"JavaScript at node {2}: Undefined parameter {0} for Dialog {1}",
    				new Object [] {name, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
    		    	
    		// Unlike the variable getters, a missing chain parameter is returned as is rather than
    		// turned into undefined.
    		return _sess.getChainParam (name);
    	}
	}
	
	/** Encapsulates <code>ReturnValues</code> object that allows updating
	 * the return values for the currently executing chain from within the
	 * JavaScript handlers. 
	 */
	public static class ReturnValues extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"get", "put"};

		/** Returns the class name. */
    	public String getClassName () { return "ReturnValues"; }
    	
    	protected ASUSession _sess;
    	
    	/** Constructs new <code>ReturnValues</code> object.
    	 * @param sess <code>ASUSession</code> specifying the ASU
    	 * session object. */    	
    	public ReturnValues (ASUSession sess)
    	{
    		// Writes go through putReturnValue, the same store that Dialog.getReturnValue and
    		// setReturnValue use.
    		_sess = sess;
    	}

	    /** Accesses vriables exposed by ASUSession.
	     * @param varName <code>java.lang.String</code> specifying
	     * the variable name as defined for current chain. 
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if varName is not a legal session variable name for this chain. 
	     */
    	public Object get (String varName) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_retvals_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_RET_VAL",
    				"JavaScript at node {2}: Undefined return value {0} for Dialog {1}",
	    			new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
	    				_sess.getCurrentNode().asu_node_name});
	    			
    		// Return values must be declared for the current chain. Unset ones read as undefined.
    		String value = _sess.getReturnValue (varName);
    		return value != null ? value : Context.getUndefinedValue();
    	}
	    	
	    /** Allows setting variables for the current session.
		 * @param varName <code>java.lang.String</code> specifying
		 * the variable name as defined for current chain. 
		 * @throws EpiDialogException <code>EpiDialogException</code>
		 * thrown if varName is not a legal session variable name for this chain. */
    	public void put (String varName, String value) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_retvals_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_RET_VAL",
    				"JavaScript at node {2}: Undefined return value {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Put the value in temporary cache
    		_sess.putReturnValue (varName, value);
    	}    	
	}
	
	/** Encapsulates <code>RelatedBio</code> class that allows interaction with the 
	 * application object object (BioDS) associated with current dialog.
	 */
	public static class RelatedBio extends ScriptableObject
	{
 		/** Contains the list of attributes available in <code>RelatedBio</code> class. */
		public static String [] js_methods = {"getAttribute", "setAttribute"};

		/** Returns the class name. */
    	public String getClassName () { return "RelatedBio"; }
	
		protected ASUSession _sess = null;

		public RelatedBio (ASUSession sess) { _sess = sess; }
	
		public Object getAttribute (String attrName) throws EpiDialogException, EpiDataException
		{
			// Reading requires an application object on the session. Without one this throws,
			// while Dialog.getRelatedBio returns undefined instead.
			if (_sess.getRelatedBio() == null)
				throw new EpiDialogException ("EXP_DIALOGS_APP_OBJ_MISSING",
					"JavaScript at node {2}: Cannot retrieve attribute {0} from non existing Application Object for Dialog {1}",
					new Object [] {attrName, _sess.getCurrentChain().asu_chain_name, _sess.getCurrentNode().asu_node_name});
			
			Object retVal = _sess.getRelatedBio().get(attrName);
			// Non-null values are converted for script use. A conversion failure is rewrapped with
			// its own message code and the cause kept.
			try { return retVal != null ? WfScriptableUtil.toScriptable(retVal) : Context.getUndefinedValue(); }
			catch (EpiException ee)
			{
				throw new EpiDialogException("EXP_DIALOGS_APP_OBJ_TYPE_CONVERSION",
					"JavaScript at node {2}: Cannot return attribute {0} from Application Object for Dialog {1}",
					0L, ee, new Object [] {attrName, _sess.getCurrentChain().asu_chain_name, _sess.getCurrentNode().asu_node_name}); 
			}
		} 

		public void setAttribute (String attrPath, Object value) throws EpiDialogException, EpiDataException
		{
			// A null value is ignored before any other check, so it never throws, even when there
			// is no application object.
			if (value == null) return;
			
			if(_sess.getRelatedBio() == null)
				throw new EpiDialogException ("EXP_DIALOGS_RELATED_BIO_MISSING",
					"JavaScript at node {2}: Cannot set attribute {0} from non existing Application Object for Dialog {1}",
					new Object [] {attrPath, _sess.getCurrentChain().asu_chain_name, _sess.getCurrentNode().asu_node_name});

			// A wrapped Java object is unwrapped so the application object receives the underlying
			// Java value, not the Rhino wrapper.
			if (value instanceof NativeJavaObject)
				_sess.getRelatedBio().set(attrPath, ((NativeJavaObject)value).unwrap());
			else _sess.getRelatedBio().set(attrPath, value);
		}
}



	
	/** Encapsulates <code>Dialog</code> class that allows interaction with the 
	 * calling application from within the JavaScript handlers.
	 */
	public static class Dialog extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"getParam", "getVariable",
			"setVariable", "getReturnValue", "setReturnValue", "get", "put",
			"getAttribute", "setAttribute", "getAgentID", "setAgentID", 
			"getCustomerID", "setCustomerID", "getLocale", "setLocale",
			"getConversationID", "getRelatedBio"};

		/** Returns the class name. */
    	public String getClassName () { return "Dialog"; }
    	
    	protected ASUSession _sess;
    	
    	/** Constructs new <code>Dialog</code> object.
    	 * @param sess <code>ASUSession</code> specifying the ASU
    	 * session object. */    	
    	public Dialog (ASUSession sess)
    	{
    		_sess = sess;
    	}
    	
    	/**
		 * Returns application object associated with this 
		 * dialog
		 * @throws EpiException if any exceptions occur during this operation
		 */
    	public Object getRelatedBio () throws EpiException
    	{
			// Conversion errors from toScriptable propagate unchanged here, unlike in
			// RelatedBio.getAttribute.
			Object retVal = _sess.getRelatedBio();
			return retVal != null ? WfScriptableUtil.toScriptable(retVal) : Context.getUndefinedValue();
    	}
    	
    	/**
		 * Returns conversation ID associated with this 
		 * dialog.
		 */
    	public Object getConversationID ()
    	{
    		try
    		{
    			// Any failure while reading the reference is swallowed, so undefined can mean
    			// either that there is no object or that the read failed.
    			if(_sess.getBio() != null) return _sess.getBio().getBioRef().getBioRefString();
    			else return Context.getUndefinedValue();
    		}
    		catch(Exception ex) {return Context.getUndefinedValue(); }
    	}

	    /** Accesses parameters passed to this chain.
	     * @param paramName <code>java.lang.String</code> specifying
	     * the parameter name as defined for current chain. 
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if paramName is not a legal parameter for this chain. 
	     */
    	public Object getParam (String paramName) throws EpiDialogException
    	{
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_params_nf.contains (paramName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_PARAM",
    				"JavaScript at node {2}: Undefined parameter {0} for Dialog {1}",
    				new Object [] {paramName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Validated against the current chain's parameters. An unset parameter is returned as
    		// is, with no undefined conversion.
    		return _sess.getChainParam (paramName);
    	}
    	
		/** Access variables for the current session.
		 * @param varName <code>java.lang.String</code> specifying
		 * the variable name as defined for current chain. 
		 * @throws EpiDialogException <code>EpiDialogException</code>
		 * thrown if varName is not a legal session variable name for this chain. */
    	public Object getVariable (String varName) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// get and put duplicate getVariable and setVariable and share the same session
    		// variable store.
    		String value = _sess.getSessVar (varName);
    		return value != null ? value : Context.getUndefinedValue();
    	}

    	/** Sets the value of the specified variable for current session.
    	 * @param varName <code>java.lang.String</code> specifying
    	 * the variable name as defined for current chain. 
    	 * @throws EpiDialogException <code>EpiDialogException</code>
    	 * thrown if varName is not a legal session variable name for this chain. */
    	public void setVariable (String varName, String value) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Put the value in temporary cache
    		_sess.putSessVar (varName, value);
    	}
    	
	    /** Accesses return values that will be passed to the calling application at the end
	     * of the dialog execution.
	     * @param varName <code>java.lang.String</code> specifying
	     * the variable name as defined for current chain. 
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if varName is not a legal session variable name for this chain. 
	     */
    	public Object getReturnValue (String varName) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_retvals_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_RET_VAL",
    				"JavaScript at node {2}: Undefined return value {0} for Dialog {1}",
	    			new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
	    				_sess.getCurrentNode().asu_node_name});
	    			
    		// getReturnValue and setReturnValue use the same return value store as the
    		// ReturnValues object.
    		String value = _sess.getReturnValue (varName);
    		return value != null ? value : Context.getUndefinedValue();
    	}
	    	
	    /** Allows setting return values for the current dialog.
		 * @param varName <code>java.lang.String</code> specifying
		 * the variable name as defined for current chain. 
		 * @throws EpiDialogException <code>EpiDialogException</code>
		 * thrown if varName is not a legal session variable name for this chain. */
    	public void setReturnValue (String varName, String value) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_chain_retvals_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_RET_VAL",
    				"JavaScript at node {2}: Undefined return value {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Put the value in temporary cache
    		_sess.putReturnValue (varName, value);
    	}    	
			/** Accesses vriables exposed by ASUSession.
			 * @param varName <code>java.lang.String</code> specifying
			 * the variable name as defined for current chain. 
			 * @throws EpiDialogException <code>EpiDialogException</code>
			 * thrown if varName is not a legal session variable name for this chain. 
			 */
    	public Object get (String varName) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
	    			new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
	    				_sess.getCurrentNode().asu_node_name});
	    			
    		String value = _sess.getSessVar (varName);
    		return value != null ? value : Context.getUndefinedValue();
    	}
    	
		/** Allows setting variables for the current session.
		 * @param varName <code>java.lang.String</code> specifying
		 * the variable name as defined for current chain. 
		 * @throws EpiDialogException <code>EpiDialogException</code>
		 * thrown if varName is not a legal session variable name for this chain. */
    	public void put (String varName, String value) throws EpiDialogException
    	{    
			// Make sure the parameter name is a legal value for the current chain
    		if (!_sess.getCurrentChain().asu_session_vars_nf.contains (varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_DIALOG_VAR",
    				"JavaScript at node {2}: Undefined variable {0} for Dialog {1}",
    				new Object [] {varName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
	    			
    		// Put the value in temporary cache
    		_sess.putSessVar (varName, value);
    	}
    	
    	/** Accesses attributes exposed by ASUSession.
	     * @param attrName <code>java.lang.String</code> specifying
	     * the attribute name. Currently the only supported values
	     * are "agentId", "customerId" and "locale".
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if varName is not a legal attribute name.  
	     */
    	public String getAttribute (String attrName) throws EpiDialogException
    	{
    		// Null and empty names get their own message code. The names that are recognized are
    		// exact and case-sensitive: "agentId", "customerId" and "locale".
    		if (attrName == null || attrName.equals (""))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_NULL_ATTR",
    				"JavaScript at node {1}: Null attribute not supported for Dialog {0}",
    				new Object [] {_sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
    		if (attrName.equals ("agentId")) return getAgentID ();
    		else if (attrName.equals ("customerId")) return getCustomerID ();
    		else if (attrName.equals ("locale")) return  getLocale ();
    		else
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNSUPPORTED_ATTR",
    				"JavaScript at node {2}: Unsupported attribute {0} for Dialog {1}",
    				new Object [] {attrName, _sess.getCurrentChain().asu_chain_name,
    					_sess.getCurrentNode().asu_node_name});
    	}
    	
    	/** Sets attributes exposed by ASUSession.
	     * @param attrName <code>java.lang.String</code> specifying
	     * the attribute name. Currently the only supported values
	     * are "agentId", "customerId" and "locale".
	     * @param attrValue <code>java.lang.String</code> specifying new
	     * value for the specified attribute. 
	     * @throws EpiDialogException <code>EpiDialogException</code>
	     * thrown if attrName is not a legal attribute name.  
	     */
	    public void setAttribute (String attrName, String attrValue) throws EpiDialogException
	    {
    		// Same name rules as getAttribute. The value is passed to the session unchecked.
    		if (attrName == null || attrName.equals (""))
	    		throw new EpiDialogException ("EXP_DIALOGS_JS_NULL_ATTR",
				"JavaScript at node {1}: Null attribute not supported for Dialog {0}",
				new Object [] {_sess.getCurrentChain().asu_chain_name,
					_sess.getCurrentNode().asu_node_name});
	    	if (attrName.equals ("agentId")) setAgentID (attrValue);
	    	else if (attrName.equals ("customerId")) setCustomerID (attrValue);
	    	else if (attrName.equals ("locale")) setLocale (attrValue);
			else
				throw new EpiDialogException ("EXP_DIALOGS_JS_UNSUPPORTED_ATTR",
					"JavaScript at node {2}: Unsupported attribute {0} for Dialog {1}",
					new Object [] {attrName, _sess.getCurrentChain().asu_chain_name,
						_sess.getCurrentNode().asu_node_name});
	    }
	    
	    /** Convenience method for accessing agent ID.*/
	    public String getAgentID () { return _sess.getAgentID(); }
	    /** Convenience method for setting agent ID. */
    	public void setAgentID (String id) { _sess.setAgentID(id); }
    	
    	/** Convenience method for accessing customer ID. */
    	public String getCustomerID () { return _sess.getCustomerID(); }
    	/** Convenience method for setting customer ID. */
    	public void setCustomerID (String id) { _sess.setCustomerID(id); }
    	/** Convenience method for accessing agent locale. */
		public String getLocale () { return _sess.getAgentLocaleAsString(); }
        /** Convenience method for setting agent locale. */
    	public void setLocale (String locale) { _sess.setAgentLocale(locale); }
	}

	/** Encapsulates <code>Node</code> class that allows getting and setting 
	 * variables defined as scoped for this node (including node pass-thru vars).
	 */
	public static class Node extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"get", "put", "getVariable", "setVariable"};

		/** Returns the class name. */
    	public String getClassName () { return "Node"; }
    	
    	protected com.quaretec.asu.metadata.Node _node;
    	
    	/** Constructs new <code>Node</code> object.
    	 * @param node com.quaretec.asu.metadata.Node specifying the node
    	 * for which we are creating this class.  */
    	public Node (com.quaretec.asu.metadata.Node node, HashMap vars)
    	{
    		// _vars is the map given by the caller, and writes land in it directly. Variable names
    		// are checked against this node's declared variables, not the chain's.
    		_node = node;
    		_vars = vars;
    	}
    	
    	/** Returns the value of the specified node variable.
    	 * @param varName <code>java.lang.String</code> specifying
    	 * the name of the variable to be returned. 
    	 * @throws EpiDialogException thrown if the passed variable name is not
    	 * a legal variable name for this node */
    	public Object get (String varName) throws EpiDialogException
    	{
    		if(!_node.asu_node_vars_nf.contains(varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_NODE_VAR",
    				"JavaScript: Undefined variable {0} for node {1}",
    				new Object [] {varName, _node.asu_node_name});
    		// Values in the map must be Strings, or the cast throws ClassCastException. A missing
    		// value reads as undefined.
    		String value = (String)_vars.get(varName);
			return value != null ? value : Context.getUndefinedValue();
    	}

    	/** Returns the value of the specified node variable.
    	 * @param varName <code>java.lang.String</code> specifying
    	 * the name of the variable to be returned. 
    	 * @throws EpiDialogException thrown if the passed variable name is not
    	 * a legal variable name for this node */
    	public Object getVariable (String varName) throws EpiDialogException
    	{
    		if(!_node.asu_node_vars_nf.contains(varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_NODE_VAR",
    				"JavaScript: Undefined variable {0} for node {1}",
    				new Object [] {varName, _node.asu_node_name});
    		String value = (String)_vars.get(varName);
			return value != null ? value : Context.getUndefinedValue();
    	}

		/**
		 * put and setVariable behave the same.
		 */
		public void put(String varName, String value) throws EpiDialogException
		{
			if(!_node.asu_node_vars_nf.contains(varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_NODE_VAR",
    				"JavaScript: Undefined variable {0} for node {1}",
    				new Object [] {varName, _node.asu_node_name});

			// Set the var in the node variable cache
			_vars.put(varName, value);
		}
		
		public void setVariable(String varName, String value) throws EpiDialogException
		{
			if(!_node.asu_node_vars_nf.contains(varName))
    			throw new EpiDialogException ("EXP_DIALOGS_JS_UNDEFINED_NODE_VAR",
    				"JavaScript: Undefined variable {0} for node {1}",
    				new Object [] {varName, _node.asu_node_name});

			// Set the var in the node variable cache
			_vars.put(varName, value);
		}

		protected HashMap _vars = null;	
			
	}

	/** Encapsulates <code>Runtime</code> class that allows runtime
	 * logging from within the JavaScript handlers.
	 */
	public static class Runtime extends ScriptableObject
	{
    	/** Contains the list of functions. */
		public static String [] js_methods = {"print",
			"debug", "log", "warn", "fatal", "error"};

		/** Returns the class name. */
    	public String getClassName () { return "Runtime"; }
    		    	
		/** Logs a debug message for developers. */
		public void print (String s) 
		{
			// print and debug both log at debug level, under different message codes.
			_log.debug("LOG_DIALOGS_RUNTIME_PRINT", "{0}", 68719476736L, new Object [] {s});
		}
		
		/** Logs a debug message for developers. */
		public void debug (String s)
		{
			_log.debug("LOG_DIALOGS_JS_DEBUG_MESSAGE", "The JavaScript debug message is {0}", 68719476736L,
				new Object [] {s});
		}

		/** Logs an error message for administrators. */
		public void error (String s)
		{
			_log.error("EXP_DIALOGS_JS_ERROR_MESSAGE", "The JavaScript error message is {0}", 68719476736L,
				new Object [] {s});
		}
				
		/** Logs an info message. */
		public void log (String s)
		{
			_log.info("LOG_DIALOGS_JS_INFO_MESSAGE", "The JavaScript info message is {0}", 68719476736L,
				new Object [] {s});
		}
		
		/** Logs a warning message. */
		public void warn (String s)
		{
			_log.warn("LOG_DIALOGS_JS_WARN_MESSAGE", "The JavaScript warning message is {0}", 68719476736L,
				new Object [] {s});
		}
		
		public void fatal (String s)
		{
			_log.fatal("LOG_DIALOGS_JS_FATAL_MESSAGE", "The JavaScript warning message is {0}", 68719476736L,
				new Object [] {s});
		}

	}	
	
	/** Defines a runtime object in the instance scope using the supplied name. 
	 * @throws PropertyException 
	 * @throws IllegalAccessException 
	 * @throws NoSuchFieldException */
	protected static void defineRuntimeObject (Scriptable instanceScope, 
		String jsName, ScriptableObject scriptable) 
				throws NoSuchFieldException, IllegalAccessException, PropertyException
	{
		// Reflection requires every scriptable passed here to declare a public static String[]
		// named js_methods. Without it, getField throws NoSuchFieldException and the whole
		// definition fails.
		Class clazz = scriptable.getClass();
		// getField finds only public fields, including inherited ones.
		Field fldJSMethods = clazz.getField ("js_methods");
		// A null receiver works because js_methods is static.
		String [] methods = (String [])fldJSMethods.get(null);
		// The functions become properties of this instance. READONLY and PERMANENT stop scripts
		// from reassigning or deleting them. Each name in js_methods has to match a public method
		// of the class.
		scriptable.defineFunctionProperties(methods, clazz, ScriptableObject.READONLY | ScriptableObject.PERMANENT);						
		// Putting the object with the scope as start object shadows any property of the same name
		// reachable through the prototype, and it replaces an earlier value under that name.
		instanceScope.put(jsName, instanceScope, scriptable);
	}
	
	/** 
	 * Provides a Javascript-accessible API for manipulating LookupAttributeDomains.
	 */
	public static class LookupAttrDomain extends ScriptableObject
	{
    	/** Contains the list of methods available in this class. 
    	 * @undocumented */
		public static String [] js_methods = {"getLookupID"};

		/** Returns the class name. */
		public String getClassName () { return "LookupAttrDomain"; }
    	
    	public Object getLookupID(String attrDomainName, String codeString)
    		throws EpiDialogException, EpiDataException
    	{
    		try
    		{
    			// The metadata instance is chosen by the "application.name" system property.
    			Metadata md = Metadata.getInstance(System.getProperty("application.name"));
    			LookupAttributeDomain lad = md.getAttributeDomain(attrDomainName);
    			// Any failure is caught, including the NullPointerException raised when the domain
    			// lookup returns null, and rewrapped with the domain and code string.
    			return lad.getLookupID(codeString);
    		}
    		catch(Exception ex)
    		{
    			throw new EpiDialogException("EXP_DIALOGS_LOOKUP_ATTRDOMAIN_FAILED", 
    			"JavaScript: Unable to retrieve lookup ID for attribute domain {0} and code string {1}",
    			0L, ex, new Object [] {attrDomainName, codeString});
    		}
    	}
    	
    }

}
