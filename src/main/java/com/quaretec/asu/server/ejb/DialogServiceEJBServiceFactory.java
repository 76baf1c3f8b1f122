package com.quaretec.asu.server.ejb;

import com.quaretec.shr.sf.EpnyService;
import com.quaretec.shr.sf.ServerRef;
import com.quaretec.shr.sf.util.EpnyEJBServiceFactory;
import com.quaretec.shr.sf.util.EpnyServiceEjbHome;
import com.quaretec.shr.util.exceptions.EpiException;

/**
 * EpnyEJBServiceFactory implementation for DialogService beans
 */
public class DialogServiceEJBServiceFactory extends EpnyServiceEjbHome
								   implements EpnyEJBServiceFactory
{

	/**
	 * Null until setServiceName is called. Each wrapper gets the value current when it is created,
	 * and later changes do not reach wrappers already made.
	 */
	private String _serviceName;

	/**
	 * Called to establish the name under which or as which this Service instance is based
	 * @param   serviceName The name of the Service implemented by this Factory
	 */
	public void setServiceName(String serviceName)
	{
		_serviceName = serviceName;
	}

	/**
	 * Method to create an instance of a Service EJB, wrapped so that it can be used
	 * through the Service APIs.
	 * @param   serverRef The Reference to the Service which should be acquired
	 * @return  the EJB Service which matches the specified ServerReference
	 * @throws  EpiException if the EJB could not be created
	 */
	public EpnyService createEJBService(ServerRef serverRef) throws EpiException
	{
		DialogService ejb;
		
		try
		{
			Object home = getEjbHome(DialogServiceHome.class);
			ejb = ((DialogServiceHome) home).create();
		}
		catch (Throwable t)
		{
			// Throwable is caught, so any failure in the lookup or create, including errors,
			// reaches the caller as an EpiException with the original passed along.
			throw new EpiException("EXP_SF_Create", "Could not create object", t);
		}

		return new DialogServiceEJBWrapper(_serviceName, ejb, getServiceManager());
	}

}
