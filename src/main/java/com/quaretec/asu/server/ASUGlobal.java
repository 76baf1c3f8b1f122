package com.quaretec.asu.server;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.JSRuntime;
import com.quaretec.asu.execution.NavigationRenderer;
import com.quaretec.asu.metadata.DialogMetaLocaleObjectNotFoundException;
import com.quaretec.asu.metadata.LocalizedHashMap;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.io.InputStream;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;

public class ASUGlobal 
{
	public static Scriptable standardObjScope;
	public static java.util.Locale loc;

	/**
	 * Default value: conversation parking is enabled
	 */
    public static boolean parkingEnabled = true;
	/**
	 * Default value: conversation logging is enabled
	 */
    public static boolean loggingEnabled = true;
	/**
	 * Default value: placing web service call to Real-Time Service is disabled
	 */
    public static boolean rpServiceEnabled = false;
    /**
     * Default value: no initial script files are read
     */
    public static String javaScriptFiles;
    /**
     * Default JS Optimization
     */
    public static int jsOptimizationLevel = -1;

    public static String asuEntryPage = "Main.jsp";
    /**
     *  AllowAuthorization flag: ASU Authorization Policies are executed 
     */

    public static boolean authorizationEnabled = false;
    
    /**
     *  AllowAnonymousUsers value: Anonymous Users are allowed into ASU 
     */
    public static boolean anonymousUsersEnabled = true;

    /**
     * Maps each locale to a service-info name. It is filled by addRPServiceName and read by
     * getRPServiceName.
     */
    public static LocalizedHashMap rpServiceInfoNames = new LocalizedHashMap();

	private static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);

    /**
     * Any exception from either step propagates, and JSRuntime.init is not reached if
     * NavigationRenderer.init fails.
     */
    public static void init() throws Exception 
    {

        //	Allocate an instance of the NavigationRenderer class
    	//	to cache copies of the Velocity templates
    	NavigationRenderer.init();

        //  Initialize the JavaScript runtime.
    	JSRuntime.init();

    }
	
	public static InputStream loadResource(String resourceName) 
													throws EpiDialogException {
	
		// Tries this class's loader first and the system loader second. Names follow ClassLoader
		// rules, so they take no leading slash.
		InputStream in = ASUGlobal.class
				.getClassLoader().getResourceAsStream(resourceName);
		
		if (in == null) {
			in = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);
		}
		// Never returns null: a resource missing from both loaders throws instead. The caller owns
		// and must close the returned stream.
		if (in == null) {
			throw new EpiDialogException( "EXP_DIALOGS_RESOURCE_NOT_FOUND",
	     	           "Resource {0} not found", new Object[]{resourceName});
		}
		return in;
	}
    
	public static String getRPServiceName(java.util.Locale loc) {
		String serviceInfoName = null;
		
		try {
			// A locale with no entry gives null instead of an exception.
			serviceInfoName = (String)rpServiceInfoNames.get(loc);
		} catch (DialogMetaLocaleObjectNotFoundException dmlonfe) {
			;
		}
		
		return serviceInfoName;
	}
	
	public static void addRPServiceName(java.util.Locale loc, String serviceInfoName) {
		rpServiceInfoNames.put(loc, serviceInfoName);
	}
	
	
    // AnonymousUsers method for anynymous users to interact with ASU Dialogs
    public static boolean getAnonymousUsersEnabled() {return anonymousUsersEnabled;}
    public static void setAnonymousUsersEnabled(boolean anonUsersEnabled) {
    	anonymousUsersEnabled =anonUsersEnabled;
    }

    
    // Flag and Methods for ASU Authorization Policies
    public static void setAuthorizationEnabled(boolean authValue) {
        authorizationEnabled = authValue;
    }
    
    public static boolean getAuthorizationEnabled(){
    	return authorizationEnabled;
    }
    
    // Parking method for ASU Operations
    public static void setParkingEnabled(boolean parkValue) {
        parkingEnabled = parkValue;
    }
    
    public static boolean getParkingEnabled(){
    	return parkingEnabled;
    }
    
    //Logging method for ASU Operations; the value is ignored
    public static void setLoggingEnabled(boolean logValue){
    }
    
    /**
     * Always returns the initial true, because setLoggingEnabled stores nothing.
     */
    public static boolean getLoggingEnabled(){
       	return loggingEnabled;
    }
    
    //Method for Javascript files to be initialized
    public static void setJavaScriptFiles(String files){
    	javaScriptFiles =  files;
    }
    
    public static String getJavaScriptFiles(){
    	return javaScriptFiles;
    }
    
    //Real-Time Service method for ASU Operations
    public static void setRPServiceEnabled(boolean rpsValue){
    	rpServiceEnabled =  rpsValue;
    }
    
    public static boolean getRPServiceEnabled(){
       	return rpServiceEnabled;
    }
    
    // EntryPage field and methods for ASU Operations
    public static void setAsuEntryPage(String entryPage) {
    	asuEntryPage = entryPage;
    }
    public static String getAsuEntryPage() {
        return asuEntryPage;
    }
    
    // Accessor methods for the ASUGlobal locale field
	public static Locale getLocale() {return loc;}
	/**
	 * Both setLocale overloads replace the one static locale shared by every caller.
	 */
	public static void setLocale(String localeString){  loc=DialogUtil.localeFromString(localeString); }
	public static void setLocale(Locale locale){  loc = locale ; }
    
}
