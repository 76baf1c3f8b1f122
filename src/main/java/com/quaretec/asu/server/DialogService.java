package com.quaretec.asu.server;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.EpnyService;

import java.util.HashMap;

/**
 * DialogService interface for the distributed service of dialog
 */
public interface DialogService extends EpnyService{
	/**
	 * Starts a dialog with given inputs
	 * @param dialogName
	 * @param depDomain
	 * @param agentId
	 * @param customerId
	 * @param agentLocale
	 * @param inputParams
	 * @param dialogRelatedBioRef
	 * @throws EpiDialogException
	 */
	HashMap start(String dialogName, String depDomain, String agentId, 
			String customerId, String agentLocale, 
			 HashMap inputParams, BioRef dialogRelatedBioRef 
			 ) throws EpiDialogException;

	/**
	 * Parks the dialog
	 * @param conversationBioRef
	 * @throws EpiDialogException
	 */
	HashMap park(BioRef conversationBioRef) throws EpiDialogException;

	/**
	 * Unparks the dialog
	 * @param conversationBioRef
	 * @throws EpiDialogException
	 */
	HashMap unpark(BioRef conversationBioRef) throws EpiDialogException;

	/**
	 * Lists the parked dialogs
	 * @param customerId
	 * @param agentId
	 * @throws EpiDialogException
	 */
	HashMap listParkedDialogs(String customerId, String agentId) throws EpiDialogException;

	/**
	 * Sends a response to the current node of the conversation
	 * @param conversationBioRef
	 * @param questionAnswers
	 * @param responseId
	 * @throws EpiDialogException
	 */
	HashMap response(BioRef conversationBioRef, HashMap questionAnswers, int responseId)
			throws EpiDialogException;

	/**
	 * Navigates to a another node in workflow chain that is not directly
	 * folowing the current node thru a transition
	 * @param conversationBioRef
	 * @param toNode
	 * @throws EpiDialogException
	 */
	HashMap navigate(BioRef conversationBioRef, String toNode)
			throws EpiDialogException;

	/**
	 * Combines creation of a response followed by additional node navigation
	 * @param conversationBioRef
	 * @param toNode
	 * @param questionAnswers
	 * @param responseId
	 * @throws EpiDialogException
	 */
	HashMap respondAndNavigate(BioRef conversationBioRef, String toNode,
			HashMap questionAnswers, int responseId) throws EpiDialogException;

	/**
	 * Navigate back dialog tree of nodes and makes a response
	 * @param conversationBioRef
	 * @param questionAnswers
	 * @param responseId
	 * @throws EpiDialogException
	 */
	HashMap back(BioRef conversationBioRef, HashMap questionAnswers,
			int responseId) throws EpiDialogException;


}
