package com.quaretec.asu.scriptable;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.DialogService;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.scriptable.EpiJSException;
import com.quaretec.shr.scriptable.JavaScriptUtil;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;

import java.util.HashMap;

import org.mozilla.javascript.ScriptableObject;

/**
 * This class implements the  Dialog JavaScript global object.
 * This object provide methods to basic control of the dialog 
 * execution, start, park, unpark and .. or respondAndNavigate.
 * <p>
 * The dialog service is looked up lazily on the first call.
 * </p>
 */
public class DialogScriptable extends ScriptableObject {
	
	/**
	 * Stays null until the first script call runs init(). A failed lookup leaves it null, so the
	 * next call tries again.
	 */
	private DialogService dialogService=null;

	/**
	 * Key passed to getLocalService. It has the same text as IDialogConstants.DIALOG_SERVICE, so
	 * changing one without the other makes the lookup name differ.
	 */
	public static final String wellKnownAddress="DialogService";


	/**
	 * Each entry matches the name of a public method below. Adding or renaming a method means
	 * keeping this list in step.
	 */
	public static String[] js_methods = {
	         "start",
	         "response",
	         "respondAndNavigate",
	         "navigate",
	         "back",
	         "park",
	         "unpark"
	     };

  /**
   * Default constructor.
   */
    public DialogScriptable() {
    }

  /**
   * Obtain the class name for this JS object.
   * @return "DialogScriptable"
   */
    public String getClassName() {
        // Rhino uses this as the JavaScript class name of the object.
        return "DialogScriptable";
    }


  /**
   * Initializes the scriptable internal variables.
   * @throws EpiDialogException if error occurs when initing the service.
   */
	public void init() throws EpiDialogException {
		// Any Throwable is caught and rethrown as EpiDialogException with code
		// EXP_DIALOGS_SERVICE_NOT_FOUND. That includes a ClassCastException when the registered
		// service is not a DialogService.
		try{
	        EpnyServiceManager mgr;
	        mgr = EpnyServiceManagerFactory.getInstance();
	        dialogService=(DialogService) mgr.getLocalService(wellKnownAddress);
   		}catch (Throwable t){
			throw new EpiDialogException ("EXP_DIALOGS_SERVICE_NOT_FOUND","The Dialog service is not found",t);
		}
	}

  /**
   * Starts a new dialog session
   * @return the result of the dialog service
   * @throws EpiDialogException if error occurs when starting the dialog.
   */
    public Object start( String dialogName, String depDomain, String agentId, 
    					 String customerId, String agentLocale, 
    					 Object inputParams, Object dialogRelatedBioRef 
    			) throws EpiDialogException, EpiJSException {
    	// Looks up the service on first use. If init throws, this call fails before reaching the
    	// service.
    	if (dialogService==null) init();
     	// The results of getDataAsType with codes 6 and 1 are cast to HashMap and BioRef. A
     	// conversion that yields another type fails here with ClassCastException.
     	return dialogService.start(
    			dialogName, depDomain, agentId, customerId, agentLocale, 
    			(HashMap) JavaScriptUtil.getDataAsType(inputParams, 6),
    			(BioRef) JavaScriptUtil.getDataAsType(dialogRelatedBioRef, 1)
    			);
     }

  /**
   * Parks the conversation.
   * @return the result of the dialog service
   * @throws EpiDialogException if error occurs when parking.
   */
    public Object park(Object conversationBioRef) throws EpiDialogException, EpiJSException {
    	if (dialogService==null) init();
    	return dialogService.park(
      			(BioRef) JavaScriptUtil.getDataAsType(conversationBioRef, 1)
     			);
    }

  /**
   * sends a response to the current conversation node
   * @return the result of the dialog service
   * @throws EpiDialogException
   * @throws EpiJSException 
   */
    public Object response(Object conversationBioRef, Object questionAnswers, int responseId) 
    										throws EpiDialogException, EpiJSException {
    	if (dialogService==null) init();
    	return dialogService.response(
      			(BioRef)JavaScriptUtil.getDataAsType(conversationBioRef, 1),
      			(HashMap) JavaScriptUtil.getDataAsType(questionAnswers, 6),
      			responseId
    			);
    }

  /**
   * unparks the conversation.  The user action of opening the parked
   * conversation should invoke this method.
   * @return the result of the dialog service
   * @throws EpiDialogException
   * @throws EpiJSException 
   */
    public Object unpark(Object conversationBioRef) throws EpiDialogException, EpiJSException {
    	if (dialogService==null) init();
     	return dialogService.unpark(
      			(BioRef)JavaScriptUtil.getDataAsType(conversationBioRef, 1)
    			);
    }

  /**
   * Navigates to a specified node in the conversation.
   * @throws EpiDialogException
   * @throws EpiJSException 
   */
    public Object navigate(Object conversationBioRef, String toNode) 
    										throws EpiDialogException, EpiJSException {
    	if (dialogService==null) init();
      	return dialogService.navigate(
      		(BioRef)JavaScriptUtil.getDataAsType(conversationBioRef, 1),
      		toNode
     			    );
    }

  /**
   * Combines the two steps of response and navigate into a single operation. 
   * @return the result of the dialog service
   * @throws EpiDialogException
   * @throws EpiJSException 
   */
    public Object respondAndNavigate(Object conversationBioRef, String toNode, Object questionAnswers, int responseId) 
    										throws EpiDialogException, EpiJSException{
    	if (dialogService==null) init();
    	return dialogService.respondAndNavigate(
    			(BioRef)JavaScriptUtil.getDataAsType(conversationBioRef, 1),
    			toNode,
    			(HashMap) JavaScriptUtil.getDataAsType(questionAnswers, 6),
    			responseId
     			);
    }


  /**
   * Navigates back in the conversation with the given answers.
   * @return the result of the dialog service
   * @throws EpiDialogException
   * @throws EpiJSException 
   */
    public Object back(Object conversationBioRef, Object questionAnswers, int responseId) 
    										throws EpiDialogException, EpiJSException {
    	if (dialogService==null) init();
    	return dialogService.back(
    			(BioRef)JavaScriptUtil.getDataAsType(conversationBioRef, 1),
    			(HashMap) JavaScriptUtil.getDataAsType(questionAnswers, 6),
    			responseId
      			);
    }


}
