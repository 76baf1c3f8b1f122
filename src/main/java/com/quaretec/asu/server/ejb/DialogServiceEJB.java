package com.quaretec.asu.server.ejb;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.util.EpnyStatelessBean;
import com.quaretec.shr.sf.util.EpnyUserContext;
import com.quaretec.shr.util.exceptions.EpiSecurityException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.SessionBean;

/**
 * Bean implementation class for Enterprise Bean: Dialog
 */
public class DialogServiceEJB extends EpnyStatelessBean implements SessionBean
{

	/**
	 * Stays null until doEjbCreate runs. Every business method calls through it, so a call made
	 * before creation ends in a NullPointerException.
	 */
	private com.quaretec.asu.server.DialogService service_proxy = null;

	public DialogServiceEJB()
	{
		super();
		// The implementation is built here so that it already exists when doEjbCreate wraps it.
		// Replacing _service later would not change the proxy already made.
		this._service = new DialogServiceBean();
	}
	


	/**
	 * Creates the proxy through which calls reach the service implementation.
	 */
	protected void doEjbCreate()
	{
		// Fully qualified because this package has its own DialogService, the remote interface.
		// The proxy must implement the server-side one, whose methods take no user context.
		service_proxy = (com.quaretec.asu.server.DialogService) super.getProxy(this._service);
	}



	/**
	 * Creates a new Dialog, which includes a new Workflow instance.
	 * @param dialogType 
	 * 						Oid identifying the DialogType that will determine the 
	 * 						DialogDescriptor used in this Dialog.
	 * @param dialogName 
	 * 						The name of the DialogDescriptor that was saved in the DescriptorRepository. 
	 * 						The name must be unique in the UserRepository, System and Application scopes.
	 * @param sourceNode 
	 * 						Oid identifying the source SSN
	 * @param targetNode 
	 * 						Oid identifying the target SSN
	 * @param initialNodeName
	 * 						Name of the Node within a descriptor describing the initial state of the Dialog
	 * @param initialParameters
	 * 						HashMap containing parameters for the initial state of the Dialog
	 * @param configBioRef
	 * 						The BioRef referencing the configuration information to load for the dialog
	 * 
	 * @return a HashMap containing a NodeContent suitable for the initial state of the Dialog.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap start(EpnyUserContext userContext, String dialogType, String dialogName, String sourceNode, String targetNode, String initialNodeName, HashMap initialParameters, BioRef configBioRef) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		// Authentication runs first and outside the try. If the check throws, the user context is
		// not set and the container flag is not touched.
		getServiceManager().checkUserAuthentication(userContext);
		// The proxied call receives no user context argument, so this must come before it. Every
		// method below keeps the same order.
		getServiceManager().setUserContext(userContext);
		try
		{

			// The flag is true only while the proxied call runs. The reset right after the call
			// covers a normal return, and the finally block covers an exception from the service.
			getServiceManager().setIsEJBContainer(true);
			HashMap ejb_result = service_proxy.start(dialogType, dialogName, sourceNode, targetNode, initialNodeName, initialParameters, configBioRef);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			// Runs on every exit, so an EpiDialogException or a runtime exception from the service
			// cannot leave the flag set to true.
			getServiceManager().setIsEJBContainer(false);
		}
	
	}
	
	/**
	 * "Parks" the dialog by saving the workflow context into the DisplayContext.
	 * A parked dialog can be retrieved with the unpark or listParkedDialogs method.
	 * @param dialogBioRef 
	 * 						Oid identifying the Dialog to be parked
	 * 						
	 * @return a HashMap containing a NodeContent suitable for the initial state of the Dialog.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap park(EpnyUserContext userContext, BioRef dialogBioRef) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			HashMap ejb_result = service_proxy.park(dialogBioRef);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}

	/**
	 * Unparks a previously parked Dialog
	 * @param dialogBioRef 
	 * 						Oid identifying the Dialog to be unparked
	 * 						
	 * @return a HashMap containing a NodeContent suitable for the initial state of the Dialog.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap unpark(EpnyUserContext userContext, BioRef dialogBioRef) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		// Same authentication-first order as start. Park and unpark differ only in the proxied
		// method.
		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			HashMap ejb_result = service_proxy.unpark(dialogBioRef);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}

	/**
	 * Lists parked dialogs. If both input fields are null, a list of all parked Dialogs will be returned.
	 * Otherwise, dialog's whose DialogType or DialogDescriptor name matches the supplied criteria will
	 * are returned if the user has permissions.
	 * @param dialogType 
	 * 						Oid identifying the dialogType, or null for a list of all dialogTypes
	 * @param dialogName
	 * 						Name of the DialogDescriptor to use in searching for parked dialogs, or null for all DialogDescriptors
	 * 						
	 * @return a HashMap containing a NodeContent suitable for displaying a GUI List Display Model.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap listParkedDialogs(EpnyUserContext userContext, String dialogType, String dialogName) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			// A null dialogType or dialogName is passed through unchanged, and the service decides
			// what null means.
			HashMap ejb_result = service_proxy.listParkedDialogs(dialogType, dialogName);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}


	/**
	 * Processes a response in a Workflow instance. May have associated Parameters which are appended to the workflow context.
	 * @param dialogBioRef 
	 * 						Oid identifying the dialog
	 * @param parameters
	 * 						Parameters containing context for use by the Workflow
	 * @param id
	 * 						Integer identifying the Button, Modelitem, or Response that caused the event.
	 * 						
	 * @return a HashMap containing a NodeContent suitable for a Display Model within the Workflow instance.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap response(EpnyUserContext userContext, BioRef dialogBioRef, HashMap parameters, int id) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			// The interface calls this value responseType. It is forwarded as is, with no range
			// check here.
			HashMap ejb_result = service_proxy.response(dialogBioRef, parameters, id);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}
	
	
	/**
	 * Navigates to a Node in a Dialog based on a Navigation Target String.
	 * @param dialogBioRef 
	 * 						Oid identifying the dialog
	 * @param navTarget
	 * 						The post-# target from the url being used for navigation.
	 * 						
	 * @return a HashMap containing a NodeContent suitable for a Display Model within the Workflow instance.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap navigate(EpnyUserContext userContext, BioRef dialogBioRef, String navTarget) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			HashMap ejb_result = service_proxy.navigate(dialogBioRef, navTarget);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}
	
	
	
	/**
	 * Processes a response in a Workflow instance, and Goes to a thereafter Node in a Dialog based on a 
	 * Navigation Target String.
	 * @param dialogBioRef 
	 * 						Oid identifying the dialog
	 * @param navTarget
	 * 						The post-# target from the url being used for navigation.
	 * @param parameters
	 * 						Parameters containing context for use by the Workflow
	 * @param id 
	 * 						Integer identifying a Response
	 * 						
	 * @return a HashMap containing a NodeContent suitable for a Display Model within the Workflow instance.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap respondAndNavigate(EpnyUserContext userContext, BioRef dialogBioRef, String navTarget, HashMap parameters, int id) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			// Response and navigation go through one proxied call, so both run under a single
			// container-flag window and one user context.
			HashMap ejb_result = service_proxy.respondAndNavigate(dialogBioRef, navTarget, parameters, id);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}

	/**
	 * Goes back a specified number of steps, optionally processing results on the outgoing node.
	 * @param dialogBioRef 
	 * 					Oid identifying the dialog
	 * @param parameters
	 * 						Parameters containing context for use by the Workflow
	 * @param steps
	 * 						Number of steps to go back in the Workflow history
	 * 						
	 * @return a HashMap containing a NodeContent suitable for a Display Model within the Workflow instance.
	 * 
	 * @see com.quaretec.shr.sf.util.EpnyUserContext
	 * @see com.quaretec.asu.exception.EpiDialogException
	 * @see com.quaretec.shr.util.exceptions.EpiSecurityException
	 */
	public HashMap back(EpnyUserContext userContext, BioRef dialogBioRef, HashMap parameters, int steps) throws RemoteException, EpiSecurityException, EpiDialogException
	{

		getServiceManager().checkUserAuthentication(userContext);
		getServiceManager().setUserContext(userContext);
		try
		{

			getServiceManager().setIsEJBContainer(true);
			// steps is forwarded unchecked. Zero, negative or too-large values are left to the
			// service to handle or reject.
			HashMap ejb_result = service_proxy.back(dialogBioRef, parameters, steps);
			getServiceManager().setIsEJBContainer(false);
			return ejb_result;
		}
		finally
		{
			getServiceManager().setIsEJBContainer(false);
		}
	
	}


}
