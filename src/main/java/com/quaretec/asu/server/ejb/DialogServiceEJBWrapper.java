/*
 * Client-side adapter that lets code written against the local DialogService interface reach the
 * remote dialog session bean. Each dialog method reads the caller's user context from the service
 * manager at call time and sends it as the extra first argument the remote interface requires.
 * Checked security and remote failures are rethrown as unchecked EpnyServiceRemoteException tagged
 * with the service name, while EpiDialogException passes through unchanged. cleanup removes the
 * bean when the service manager releases this instance.
 */
package com.quaretec.asu.server.ejb;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.EpnyServiceRemoteException;
import com.quaretec.shr.sf.util.EpnyEJBClient;
import com.quaretec.shr.sf.util.EpnyServiceManagerInternal;
import com.quaretec.shr.util.exceptions.EpiRuntimeException;
import com.quaretec.shr.util.exceptions.EpiSecurityException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.RemoveException;

/**
 *  This class is responsible for adapting interactions with an 'Enterprise Bean' to the Service APIs. It implements an EJB Smart Proxy
 */

public class DialogServiceEJBWrapper extends EpnyEJBClient implements com.quaretec.asu.server.DialogService
{

	//  Reference to the Session Bean.
	private DialogService _ejb;

	//  The name of the service represented.
	private String _serviceName;

	/**
	 * DialogServiceEJBWrapper constructor
	 * @param serviceName  Name of this service -- used in certain failure scenarios
	 * @param ejb          Reference to the Enterprise Java Bean
	 * @param mgr 					The local service manager
	 */
	public DialogServiceEJBWrapper (String serviceName, DialogService ejb, EpnyServiceManagerInternal mgr)
	{
		// Hands the bean and the manager to the base client; each forwarding method below reads
		// the current user context through getServiceManager().
		super (ejb, mgr);
		
		_ejb = ejb;
		// The name is used only to label exceptions, so a failure can be traced to this service.
		_serviceName = serviceName;
	}



	/**
	 * Called by EpnyServiceManager to release any resources associated with this Service 
	 * instance when it is time to collect it -- gives it a "last chance"
	 */
	public void cleanup()
	{
		try
		{
			// Releases the bean instance; both failure kinds are rethrown as unchecked exceptions
			// because cleanup declares no checked exceptions.
			_ejb.remove();
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}
		catch (RemoveException reme)
		{
			// The service name fills the {0} placeholder in the message.
			throw new EpiRuntimeException(
				"EXP_SF_REMOVE_EXCEPTION", "RemoveException in Service {0}",
				reme, new String[] { _serviceName });
		}
	}



	public HashMap start(String dialogType, String dialogName, String sourceNode, String targetNode, String initialNodeName, HashMap initialParameters, BioRef configBioRef) throws EpiDialogException
	{
		try
		{
			// The context is fetched on every call rather than stored, so each call carries
			// whatever context the manager holds at that moment; the bean authenticates against it
			// before running the service.
			return _ejb.start(getServiceManager().getUserContext(), dialogType, dialogName, sourceNode, targetNode, initialNodeName, initialParameters, configBioRef);
		}
		catch (EpiSecurityException ese)
		{
			// A server-side security rejection reaches the caller as the same unchecked type as a
			// transport failure, so callers cannot tell the two apart by exception class.
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}
	

	public HashMap park(BioRef dialogBioRef) throws EpiDialogException
	{
		try
		{
			return _ejb.park(getServiceManager().getUserContext(), dialogBioRef);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}


	public HashMap unpark(BioRef dialogBioRef) throws EpiDialogException
	{
		try
		{
			return _ejb.unpark(getServiceManager().getUserContext(), dialogBioRef);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}


	public HashMap listParkedDialogs(String dialogType, String dialogName) throws EpiDialogException
	{
		try
		{
			// Null criteria are forwarded as they are; this wrapper does no filtering of its own.
			return _ejb.listParkedDialogs(getServiceManager().getUserContext(), dialogType, dialogName);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}


	public HashMap response(BioRef dialogBioRef, HashMap parameters, int id) throws EpiDialogException
	{
		try
		{
			// id is sent in the remote signature's responseType slot.
			return _ejb.response(getServiceManager().getUserContext(), dialogBioRef, parameters, id);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}

	public HashMap navigate(BioRef dialogBioRef, String navTarget) throws EpiDialogException
	{
		try
		{
			return _ejb.navigate(getServiceManager().getUserContext(), dialogBioRef, navTarget);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}

	public HashMap respondAndNavigate(BioRef dialogBioRef, String navTarget, HashMap parameters, int id) throws EpiDialogException
	{
		try
		{
			// The argument order differs from the local signature only by the prepended user
			// context.
			return _ejb.respondAndNavigate(getServiceManager().getUserContext(), dialogBioRef, navTarget, parameters, id);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}

	public HashMap back(BioRef dialogBioRef, HashMap parameters, int steps) throws EpiDialogException
	{
		try
		{
			// steps goes through without a range check here, so a zero or negative count is left
			// to the server side.
			return _ejb.back(getServiceManager().getUserContext(), dialogBioRef, parameters, steps);
		}
		catch (EpiSecurityException ese)
		{
			throw new EpnyServiceRemoteException(ese, _serviceName);
		}
		catch (RemoteException re)
		{
			throw new EpnyServiceRemoteException(re, _serviceName);
		}

	}



}
