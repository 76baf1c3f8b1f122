package com.quaretec.asu.server.ejb;

import com.quaretec.shr.util.exceptions.EpiException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: Dialog
 */
public interface DialogServiceHome extends EJBHome
{

	/**
	 * Creates a default instance of Session Bean: Dialog
	 */
	public DialogService create() throws CreateException, RemoteException, EpiException;



}
