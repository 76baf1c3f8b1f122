package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.AnswerChoice;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.Question;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.shr.data.beans.BioService;
import com.quaretec.shr.data.beans.ejb.BioServiceUtil;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.data.bio.BioCollection;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.data.bio.HelperBio;
import com.quaretec.shr.data.bio.UnitOfWork;
import com.quaretec.shr.data.error.BioNotFoundException;
import com.quaretec.shr.data.error.EpiDataException;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class handles all the methods for maintaining Conversations in the database
 * such as creating/resuming/updating Conversations.
 *
 */

public class OperationalDataMgr implements IDialogConstants
{

	/**
	 * Creates the Initial Row in the Datbase for a new Conversation which will be later updated.
	 * @param	asuSess	ASUSession Object for the current Conversation
	 * @param	appName	Application Name
	 */
	
	public static void createConversationBio(	ASUSession 	asuSess,
												String 		appName) throws EpiDialogException
	{
		
		BioService 	bioService	= null;
		UnitOfWork	uow			= null;

		Bio convBio = null;
		
		try
		{
			// Reuses the unit of work of the session's related bio when there is one, so the new
			// conversation row joins that work unit; otherwise a fresh BioService is fetched for
			// appName and stored on the session so later calls reach the same service.
			if(asuSess.getRelatedBio() != null)
			{
				uow = asuSess.getRelatedBio().getUnitOfWork();
			}				
			else
			{
				bioService 	= BioServiceUtil.getBioService(appName);
				uow 		= bioService.getUnitOfWork();
				asuSess.setBioService(bioService);
			}
			// Only the key is set on the new row; createConversation fills the remaining columns
			// later, keyed by the ID assigned here.
			convBio = uow.createBio("asuop_user_conv");
			
			// The session ID generated here becomes the conversation key that every child row
			// written by createConversation and updateConversationBio points back to.
			asuSess.setID(com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert());
			
			convBio.set("asuop_user_conv_key", asuSess.getID());
			
			// createConversation and updateConversationBio reach this row through getBio, so it
			// must be attached before either of them runs.
			asuSess.setBio(convBio);
								
		}
		catch(Exception ex)
		{
			// Every failure, data-layer or not, is wrapped under one code whose message names the
			// session's current chain.
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_CREATE_CONVERSATION",
				"Could not save Conversation for Dialog {0}", 0L, ex, 
				new Object[] {asuSess.getCurrentChain().asu_chain_name});			
		}
	}

	/**
	 * Creates the conversation row in the database if none exists yet for this conversation,
	 * then populates this bio with the data from the asuSession object.
	 * 
	 * @param	asuSess	ASUSession Object for the current Conversation
	 * @param	appName	Application Name
	 */		
	public static void createConversation(	ASUSession 	asuSess, 
											String 		appName) throws EpiDialogException
	{	
		BioService 	bioService	= null;
		UnitOfWork 	uow			= null;
		Bio 		convBio 	= null;

		
		try
		{			
			// The row comes from one of three sources, in order: the bio already attached by
			// createConversationBio, then the related bio's unit of work, then a new BioService;
			// only the first reuses an existing row, and the other two create one here.
			if((convBio = asuSess.getBio()) != null)
			{
				uow = convBio.getUnitOfWork();
			}
			else
			{
				// convBio holds the related bio only long enough to reach its unit of work; it is
				// replaced by the new conversation bio two lines below.
				if((convBio = asuSess.getRelatedBio()) != null)
				{
					uow = convBio.getUnitOfWork();
				}				
				else
				{
					bioService 	= BioServiceUtil.getBioService(appName);
					uow 		= bioService.getUnitOfWork();
					asuSess.setBioService(bioService);
				}
				convBio = uow.createBio("asuop_user_conv");
				asuSess.setBio(convBio);
			}
						
			// The parked time is reset to now on every call; the park_time column below writes
			// this value.
			asuSess.setParkedTime(Calendar.getInstance());		// Set current time as parked time
						
			// The key is the session ID, which createConversationBio sets; rows created here
			// rather than there take whatever ID the session already holds.
			convBio.set("asuop_user_conv_key",	asuSess.getID());
			convBio.set("customer_id", 			asuSess.getCustomerID());
			convBio.set("agent_id", 			asuSess.getAgentID());
			// node_entry_time is written here and again below with a current-time fallback, so the
			// later write decides the stored value.
			convBio.set("node_entry_time", 		asuSess.getNodeEntryTime());
			convBio.set("locale", 				asuSess.getAgentLocaleAsString());
			convBio.set("user_id", 				asuSess.getUserId());
			convBio.set("is_parked",	 		new Integer(asuSess.isParked()));
			convBio.set("is_complete", 			new Integer(asuSess.isComplete()));
			convBio.set("current_node_name",	asuSess.getCurrentNode().asu_node_name);
			convBio.set("response_id",			new Integer(asuSess.currentResponseID()));
			convBio.set("logging_level", 		asuSess.getLoggingLevel());
			convBio.set("park_time",	 		asuSess.getParkedTime());			
			convBio.set("conv_log_key",			asuSess.getLogSessionKey());			

			// Missing start and node entry times default to the current time; resumeConversation
			// uses start_time to choose chain definitions, so the stored value must not be empty.
			if(asuSess.getStartTime() != null)
				convBio.set("start_time", asuSess.getStartTime());
			else
				convBio.set("start_time", Calendar.getInstance());

			if(asuSess.getNodeEntryTime() != null)
				convBio.set("node_entry_time", asuSess.getNodeEntryTime());
			else
				convBio.set("node_entry_time", Calendar.getInstance());
									
			// Dialog Processing
			Iterator dialogItr = asuSess.getDialogs().values().iterator();
			
			// Each dialog in the session becomes one asuop_conv_chain row plus children; the
			// dialog gets a new GUID on every save, so its in-memory id always matches the row
			// just written.
			while(dialogItr.hasNext())
			{
				ASUSession.Dialog dialog = (ASUSession.Dialog) dialogItr.next();

				// Give this Dialog an ID, and save it with this CID.
				dialog.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				Bio dialogBio = uow.createBio("asuop_conv_chain");
				
				dialogBio.set("asuop_conv_chain_key",dialog.id);
				dialogBio.set("asuop_user_conv_key",asuSess.getID());
				dialogBio.set("chain_name",			dialog.chainName);
				dialogBio.set("deployment_domain",	dialog.deploymentDomain);
							

				// nodeVars is a two-level map, node name to a map of variable name to value, and
				// one asuop_chain_node_var row is written per inner entry; e.g. {start: {x: 1, y:
				// 2}} gives two rows, both with node_name start. Null inner maps write nothing.
				if(dialog.nodeVars != null)
				{
					Iterator nodeNameItr = dialog.nodeVars.keySet().iterator();
					
					while(nodeNameItr.hasNext())
					{
						String nodeName	=	(String) nodeNameItr.next();
					
						HashMap nodeVars = (HashMap) dialog.nodeVars.get(nodeName);					
					
						if(nodeVars != null)
						{
							Iterator nodeVarItr = nodeVars.keySet().iterator();
							
							while(nodeVarItr.hasNext())
							{
								String	nodeVarName		= (String) nodeVarItr.next(),
										nodeVarValue	= (String) nodeVars.get(nodeVarName);
								
								Bio dialogNVBio = uow.createBio("asuop_chain_node_var");

								dialogNVBio.set("asuop_chain_node_var_key",GUID.getRandomGuidAsStringForInsert());
								dialogNVBio.set("asuop_conv_chain_key",	dialog.id);
								dialogNVBio.set("node_name",					nodeName);
								dialogNVBio.set("node_var_name",				nodeVarName);
								dialogNVBio.set("var_value",					nodeVarValue);
							}
						}
					}	
				}							

				// nodeAnswers has the same node-to-map shape, with the inner map keyed by question
				// name, and yields one asuop_chain_node_ans row per answer.
				if(dialog.nodeAnswers != null)
				{
					Iterator nodeNameItr = dialog.nodeAnswers.keySet().iterator();
					
					while(nodeNameItr.hasNext())
					{
						String	nodeName	=	(String) nodeNameItr.next();
					
						HashMap nodeAnswers = (HashMap) dialog.nodeAnswers.get(nodeName);					
					
						if(nodeAnswers != null)
						{
							Iterator nodeAnsItr = nodeAnswers.keySet().iterator();
							
							while(nodeAnsItr.hasNext())
							{
								String	nodeQName		= (String) nodeAnsItr.next(),
										nodeAnsValue	= (String) nodeAnswers.get(nodeQName);
								
								Bio dialogNVBio = uow.createBio("asuop_chain_node_ans");

								dialogNVBio.set("asuop_chain_node_ans_key",	GUID.getRandomGuidAsStringForInsert());
								dialogNVBio.set("asuop_conv_chain_key",		dialog.id);
								dialogNVBio.set("node_name",					nodeName);
								dialogNVBio.set("question_name",				nodeQName);
								dialogNVBio.set("ans_value",					nodeAnsValue);
							}
						}
					}	
				}							

				// Session variables and return values are flat name-to-value maps, one row per
				// entry, each keyed to this dialog's id.
				if(dialog.sessionVars != null)
				{
					Iterator sessVarItr = dialog.sessionVars.keySet().iterator();
					
					while(sessVarItr.hasNext())
					{
						String	sessVarName		= (String) sessVarItr.next(),
								sessVarValue	= (String) dialog.sessionVars.get(sessVarName);
								
						Bio dialogSVBio = uow.createBio("asuop_chain_sess_var");

						dialogSVBio.set("asuop_chain_sess_var_key",	GUID.getRandomGuidAsStringForInsert());
						dialogSVBio.set("asuop_conv_chain_key",		dialog.id);
						dialogSVBio.set("sess_var_name",				sessVarName);
						dialogSVBio.set("var_value",					sessVarValue);
					}
				}					

				if(dialog.returnValues != null)
				{
					Iterator retValItr = dialog.returnValues.keySet().iterator();
					
					while(retValItr.hasNext())
					{
						String	retValName		= (String) retValItr.next(),
								retValValue		= (String) dialog.returnValues.get(retValName);
								
						Bio dialogSVBio = uow.createBio("asuop_chain_ret_val");

						dialogSVBio.set("asuop_chain_ret_val_key",GUID.getRandomGuidAsStringForInsert());
						dialogSVBio.set("asuop_conv_chain_key",	dialog.id);
						dialogSVBio.set("ret_val_name",				retValName);
						dialogSVBio.set("var_value",					retValValue);
					}
				}					

				// Each reached step becomes its own row; no order column is written, so
				// resumeConversation restores steps in whatever order the stored collection
				// returns them.
				if(dialog.stepsReached != null)
				{
					Iterator stepItr = dialog.stepsReached.iterator();
					
					while(stepItr.hasNext())
					{
						String	stepName = (String) stepItr.next();
								
						Bio stepBio = uow.createBio("asuop_chain_step");

						stepBio.set("asuop_chain_step_key",GUID.getRandomGuidAsStringForInsert());
						stepBio.set("asuop_conv_chain_key",dialog.id);
						stepBio.set("step_name",			stepName);
					}
				}				
			}									
									
			// Live stack frames are written with stack_order equal to their index, starting at 0
			// for getFrame(0); resumeConversation relies on these values running 0, 1, 2 to push
			// the frames back in the same order.
			for(int i = 0; i < asuSess.getFramesSize(); i++)
			{
				ASUSession.StackFrame sf = asuSess.getFrame(i);
				// The frame id is replaced before writing because undo log rows at the end of this
				// method copy ul._frame.id, which is why all frames are stored before any undo
				// entry.
				sf.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				Bio frameBio = uow.createBio("asuop_conv_stack_frame");

				frameBio.set("asuop_conv_stack_frame_key",sf.id);
				frameBio.set("asuop_user_conv_key",			asuSess.getID());
				frameBio.set("stack_order",					new Integer(i));
				frameBio.set("chain_name",					sf.chainVAK.getName());
				frameBio.set("deployment_domain",			sf.chainVAK.getDeploymentDomain());
				frameBio.set("return_node_name",				sf.returnNodeName);
				frameBio.set("cur_nav_step_name",			sf.currentNavStepName);			
				frameBio.set("related_bio_ref",				sf.relatedBioRefString);

				// Frame children mirror the dialog children but hang off the frame key; steps are
				// a list, while session variables, node variables, chain parameters and return
				// values are flat maps.
				if(sf.stepsReached != null)
				{
					Iterator stepItr = sf.stepsReached.iterator();
					
					while(stepItr.hasNext())
					{
						String	stepName = (String) stepItr.next();
								
						Bio stepBio = uow.createBio("asuop_frame_step");

						stepBio.set("asuop_frame_step_key",			GUID.getRandomGuidAsStringForInsert());
						stepBio.set("asuop_conv_stack_frame_key",	sf.id);
						stepBio.set("step_name",						stepName);
					}
				}				
				
				if(sf.sessionVars != null)
				{
					Iterator sessVarIter = sf.sessionVars.keySet().iterator();
					while(sessVarIter.hasNext())
					{
						String sessVarName = (String) sessVarIter.next(),
								sessVarValue = (String) sf.sessionVars.get(sessVarName);
	
						Bio frameSVBio = uow.createBio("asuop_frame_sess_var");
	
						frameSVBio.set("asuop_frame_sess_var_key",GUID.getRandomGuidAsStringForInsert());
						frameSVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameSVBio.set("sess_var_name",					sessVarName);
						frameSVBio.set("var_value",						sessVarValue);
					}
				}
							
				if(sf.nodeVars != null)
				{
					Iterator nvItr = sf.nodeVars.keySet().iterator();
					while(nvItr.hasNext())
					{
						String nodeVarName = (String) nvItr.next(),
								nodeVarValue = (String) sf.nodeVars.get(nodeVarName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_node_var");
	
						frameNVBio.set("asuop_frame_node_var_key",GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameNVBio.set("node_var_name",						nodeVarName);
						frameNVBio.set("var_value",							nodeVarValue);
					}
				}
								
				if(sf.chainParams != null)
				{
					Iterator cpItr = sf.chainParams.keySet().iterator();
					
					while(cpItr.hasNext())
					{
						String cpName	= (String) cpItr.next(),
								cpValue = (String) sf.chainParams.get(cpName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_param");
	
						frameNVBio.set("asuop_frame_chain_param_key",GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameNVBio.set("chain_param_name",				cpName);
						frameNVBio.set("var_value",						cpValue);
					}
				}
								
				if(sf.returnValues != null)
				{
					Iterator rvItr = sf.returnValues.keySet().iterator();
					
					while(rvItr.hasNext())
					{
						String rvName	= (String) rvItr.next(),
								rvValue = (String) sf.returnValues.get(rvName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_retval");
	
						frameNVBio.set("asuop_frame_chain_retval_key",	GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",		sf.id);
						frameNVBio.set("ret_val_name",						rvName);
						frameNVBio.set("var_value",						rvValue);
					}
				}
			}
			
			// Frames held only for undo are stored with the reserved UNDOLOG_FRAME_STACK_ORDER
			// instead of an index; resumeConversation and updateConversationBio use that value to
			// tell them apart from the live stack.
			Iterator ulfItr = asuSess.getUndoLogFrames().values().iterator();
			
			while(ulfItr.hasNext())
			{
				ASUSession.StackFrame sf = (ASUSession.StackFrame) ulfItr.next();

				// Like live frames, these get a fresh id so the undo log rows written below can
				// refer to them.
				sf.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				Bio frameBio = uow.createBio("asuop_conv_stack_frame");

				frameBio.set("asuop_conv_stack_frame_key",		sf.id);
				frameBio.set("asuop_user_conv_key",			asuSess.getID());
				frameBio.set("chain_name",				sf.chainVAK.getName());
				frameBio.set("deployment_domain",		sf.chainVAK.getDeploymentDomain());
				frameBio.set("return_node_name",		sf.returnNodeName);
				frameBio.set("cur_nav_step_name",		sf.currentNavStepName);			
				frameBio.set("stack_order",				new Integer(UNDOLOG_FRAME_STACK_ORDER));
				frameBio.set("related_bio_ref",			sf.relatedBioRefString);

				if(sf.stepsReached != null)
				{
					Iterator stepItr = sf.stepsReached.iterator();
					
					while(stepItr.hasNext())
					{
						String	stepName = (String) stepItr.next();
								
						Bio stepBio = uow.createBio("asuop_frame_step");

						stepBio.set("asuop_frame_step_key",			GUID.getRandomGuidAsStringForInsert());
						stepBio.set("asuop_conv_stack_frame_key",	sf.id);
						stepBio.set("step_name",						stepName);
					}
				}				
						
				if(sf.sessionVars != null)
				{
					Iterator sessVarIter = sf.sessionVars.keySet().iterator();
					while(sessVarIter.hasNext())
					{
						String sessVarName = (String) sessVarIter.next(),
								sessVarValue = (String) sf.sessionVars.get(sessVarName);
	
						Bio frameSVBio = uow.createBio("asuop_frame_sess_var");
	
						frameSVBio.set("asuop_frame_sess_var_key",GUID.getRandomGuidAsStringForInsert());
						frameSVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameSVBio.set("sess_var_name",					sessVarName);
						frameSVBio.set("var_value",						sessVarValue);
					}
				}
				if(sf.nodeVars != null)
				{
					Iterator nvItr = sf.nodeVars.keySet().iterator();
					while(nvItr.hasNext())
					{
						String nodeVarName = (String) nvItr.next(),
								nodeVarValue = (String) sf.nodeVars.get(nodeVarName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_node_var");
	
						frameNVBio.set("asuop_frame_node_var_key",GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",sf.id);
						frameNVBio.set("node_var_name",					nodeVarName);
						frameNVBio.set("var_value",						nodeVarValue);
					}
				}
								
				if(sf.chainParams != null)
				{
					Iterator cpItr = sf.chainParams.keySet().iterator();
					
					while(cpItr.hasNext())
					{
						String cpName	= (String) cpItr.next(),
								cpValue = (String) sf.chainParams.get(cpName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_param");
	
						frameNVBio.set("asuop_frame_chain_param_key",	GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameNVBio.set("chain_param_name",				cpName);
						frameNVBio.set("var_value",						cpValue);
					}
				}
								
				if(sf.returnValues != null)
				{
					Iterator rvItr = sf.returnValues.keySet().iterator();
					
					while(rvItr.hasNext())
					{
						String rvName	= (String) rvItr.next(),
								rvValue = (String) sf.returnValues.get(rvName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_retval");
	
						frameNVBio.set("asuop_frame_chain_retval_key",GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameNVBio.set("ret_val_name",					rvName);
						frameNVBio.set("var_value",						rvValue);
					}
				}
			}
	
			// Undo log entries are stored with undo_log_order equal to their position in the
			// session, so resumeConversation can push them back in sequence.
			for(int i = 0; i < asuSess.getUndoLogSize(); i++)
			{
				ASUSession.UndoLogEntry ul = asuSess.getUndoLogEntry(i);
				ul.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				Bio ulBio = uow.createBio("asuop_chain_undo_log");

				ulBio.set("asuop_user_conv_key",				asuSess.getID());
				ulBio.set("asuop_chain_undo_log_key",		ul.id);
				ulBio.set("log_type",						String.valueOf(ul._type));
				ulBio.set("node_name",						ul._nodeName);
				ulBio.set("undo_log_order",					new Integer(i));
				// An undo log entry may not be associated with a frame
				if(ul._frame != null)
				{
					// When the entry's frame is in the live stack or the undo frame map, its id
					// was assigned by one of the frame loops above in this same call.
					ulBio.set("asuop_conv_stack_frame_key",	ul._frame.id);
				}
			}										
		}		
		catch(EpiDataException ede)
		{
			// Data-layer errors get their own code; other dialog exceptions pass through unchanged
			// and anything else is wrapped, with every message naming the current chain.
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_SAVE_CONVERSATION",
				"Could not save Conversation for Dialog {0} due to database access failure", 0L, ede, 
				new Object[] {asuSess.getCurrentChain().asu_chain_name});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_SAVE_CONVERSATION_NO_CONV",
					"Cannot save Conversation for Dialog {0}", 0L, ex, 
					new Object[] {asuSess.getCurrentChain().asu_chain_name});			
		}
	}
		
	/**
	 * Updates the conversation bio with the latest data in the asuSession object
	 * and rewrites its dependent bios.
	 * 
	 * @param	asuSess	ASUSession Object for the current Conversation
	 */		
		
	public static void updateConversationBio(ASUSession asuSess) throws EpiDialogException
	{
		UnitOfWork 	uow 			= null;

		Bio convBio = null;

		boolean dialogCompleted = false;
		
		try
		{
			// Requires a session already bound to its conversation bio by createConversationBio,
			// createConversation or resumeConversation; every new child row goes into that bio's
			// unit of work.
			convBio = asuSess.getBio();
			uow = convBio.getUnitOfWork();
		
			// If the Conversation has been completed then the children are
			// only deleted and not recreated.
			if(asuSess.isComplete() == 1)
			{
				// Completion is recorded here, and dialogCompleted then stops every recreate loop
				// below, so a completed conversation loses its dialog, frame and undo log rows and
				// keeps only the main row.
				convBio.set("completed_time",
					asuSess.getCompletedTime());
				convBio.set("is_complete",
					new Integer(asuSess.isComplete()));						
				dialogCompleted = true;
			}
			
			// is_parked, user, node entry time and response ID are refreshed on every update;
			// current_node_name keeps its last value once completed, and park_time is reset to now
			// each time.
			convBio.set("is_parked",			new Integer(asuSess.isParked()));				
			if(dialogCompleted == false)
			{
				convBio.set("current_node_name",	asuSess.getCurrentNode().asu_node_name);
			}
			
			convBio.set("user_id",				asuSess.getUserId());
			convBio.set("node_entry_time",		asuSess.getNodeEntryTime());
			convBio.set("response_id",			new Integer(asuSess.currentResponseID()));
			convBio.set("park_time",			Calendar.getInstance());
			
			// Dialog Processing
			Bio dialogBio = null;
			boolean foundDialogInCollection = false;
			
			// ASU Conversation Chains are all deleted first and then recreated from the session.
			BioCollection bioDialogs = asuSess.getBio().getBioCollection("asuop_conv_chains");

			// Every stored dialog row is deleted whether or not the conversation completed; the
			// loop below recreates them from the session only while it is not complete.
			for(int colCnt = 0; colCnt < bioDialogs.size(); colCnt++)
			{
				dialogBio = bioDialogs.elementAt(colCnt);
				dialogBio.delete();
			}
			
			Iterator dialogItr = asuSess.getDialogs().values().iterator();
			// Because dialogCompleted is part of the loop condition, a completed conversation
			// writes no dialog rows at all.
			while(dialogItr.hasNext() && 
				dialogCompleted==false)
			{
				ASUSession.Dialog dialog = (ASUSession.Dialog) dialogItr.next();

				// Assign GUID, and store w/ data
				dialog.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				// Each update assigns new dialog ids, so dialog ids read by resumeConversation do
				// not survive a save.
				dialogBio = uow.createBio("asuop_conv_chain");
				
				dialogBio.set("asuop_conv_chain_key",dialog.id);
				dialogBio.set("asuop_user_conv_key",asuSess.getID());
				dialogBio.set("chain_name",			dialog.chainName);
				dialogBio.set("deployment_domain",	dialog.deploymentDomain);
							
				// Dialog children are written exactly as in createConversation; a change to the
				// row layout has to be made in both copies.
				if(dialog.nodeVars != null)
				{
					Iterator nodeNameItr = dialog.nodeVars.keySet().iterator();
					
					while(nodeNameItr.hasNext())
					{
						String	nodeName =(String) nodeNameItr.next();
					
						HashMap nodeVars = (HashMap) dialog.nodeVars.get(nodeName);					
					
						if(nodeVars != null)
						{
							Iterator nodeVarItr = nodeVars.keySet().iterator();
							
							while(nodeVarItr.hasNext())
							{
								String	nodeVarName		= (String) nodeVarItr.next(),
										nodeVarValue	= (String) nodeVars.get(nodeVarName);
								
								Bio dialogNVBio = uow.createBio("asuop_chain_node_var");

								dialogNVBio.set("asuop_chain_node_var_key",	GUID.getRandomGuidAsStringForInsert());
								dialogNVBio.set("asuop_conv_chain_key",		dialog.id);
								dialogNVBio.set("node_name",					nodeName);
								dialogNVBio.set("node_var_name",				nodeVarName);
								dialogNVBio.set("var_value",					nodeVarValue);
							}
						}
					}	
				}							

				if(dialog.nodeAnswers != null)
				{
					Iterator nodeNameItr = dialog.nodeAnswers.keySet().iterator();
					
					while(nodeNameItr.hasNext())
					{
						String	nodeName =(String) nodeNameItr.next();
					
						HashMap nodeAnswers = (HashMap) dialog.nodeAnswers.get(nodeName);					
					
						if(nodeAnswers != null)
						{
							Iterator nodeAnsItr = nodeAnswers.keySet().iterator();
							
							while(nodeAnsItr.hasNext())
							{
								String 	nodeQName 		= (String) nodeAnsItr.next(),
										nodeAnsValue	= (String) nodeAnswers.get(nodeQName);
								
								Bio dialogNVBio = uow.createBio("asuop_chain_node_ans");

								dialogNVBio.set("asuop_chain_node_ans_key",	GUID.getRandomGuidAsStringForInsert());
								dialogNVBio.set("asuop_conv_chain_key",		dialog.id);
								dialogNVBio.set("node_name",					nodeName);
								dialogNVBio.set("question_name",				nodeQName);
								dialogNVBio.set("ans_value",					nodeAnsValue);
							}
						}
					}	
				}							

				if(dialog.sessionVars != null)
				{
					Iterator sessVarItr = dialog.sessionVars.keySet().iterator();				
					while(sessVarItr.hasNext())
					{
						String	sessVarName		= (String) sessVarItr.next(),
								sessVarValue	= (String) dialog.sessionVars.get(sessVarName);
								
						Bio dialogSVBio = uow.createBio("asuop_chain_sess_var");

						dialogSVBio.set("asuop_chain_sess_var_key",	GUID.getRandomGuidAsStringForInsert());
						dialogSVBio.set("asuop_conv_chain_key",		dialog.id);
						dialogSVBio.set("sess_var_name",				sessVarName);
						dialogSVBio.set("var_value",					sessVarValue);
					}
				}					

				if(dialog.returnValues != null)
				{
					Iterator retValItr = dialog.returnValues.keySet().iterator();
					
					while(retValItr.hasNext())
					{
						String	retValName 	= (String) retValItr.next(),
								retValValue	= (String) dialog.returnValues.get(retValName);
								
						Bio dialogSVBio = uow.createBio("asuop_chain_ret_val");

						dialogSVBio.set("asuop_chain_ret_val_key",	GUID.getRandomGuidAsStringForInsert());
						dialogSVBio.set("asuop_conv_chain_key",		dialog.id);
						dialogSVBio.set("ret_val_name",				retValName);
						dialogSVBio.set("var_value",					retValValue);
					}
				}					

				if(dialog.stepsReached != null)
				{
					Iterator stepItr = dialog.stepsReached.iterator();
					
					while(stepItr.hasNext())
					{
						String	stepName = (String) stepItr.next();
								
						Bio stepBio = uow.createBio("asuop_chain_step");

						stepBio.set("asuop_chain_step_key",	GUID.getRandomGuidAsStringForInsert());
						stepBio.set("asuop_conv_chain_key",	dialog.id);
						stepBio.set("step_name",				stepName);
					}
				}
			}
			
			// Delete all saved undo logs if completed, otherwise only those removed from the session
			BioCollection ulBios = asuSess.getBio().getBioCollection("asuop_chain_undo_logs");
			Bio ulBio = null;

			// Stored undo log rows survive an update unless their key is in the session's
			// ulRemoved, so kept rows also keep their original undo_log_order; when the
			// conversation is complete, all of them are deleted.
			for(int ulCnt = 0; ulCnt < ulBios.size(); ulCnt++)
			{
				ulBio = ulBios.elementAt(ulCnt);
				
				if(dialogCompleted == true)
				{
					ulBio.delete();
				}
				else
				{
					String ulId = ulBio.getString("asuop_chain_undo_log_key");		
									
					if(asuSess.ulRemoved.contains(ulId))
					{
						ulBio.delete();
					}
				}
			}
			
			// Delete stack frames; undo log frames are kept unless removed from the session
			BioCollection exFrameBios = asuSess.getBio().getBioCollection("asuop_conv_stack_frames");
			Bio exFrmBio = null;

			// Live frames are always deleted here and rewritten below with new ids; undo-only
			// frames, recognised by UNDOLOG_FRAME_STACK_ORDER, survive unless their key is in
			// ulFrameRemoved.
			for(int frmCnt = 0; frmCnt < exFrameBios.size(); frmCnt++)
			{
				exFrmBio = exFrameBios.elementAt(frmCnt);
				
				if(dialogCompleted == true)
				{
					exFrmBio.delete();
				}
				else			
				{
					// Every stored frame must carry stack_order as an Integer; otherwise this cast
					// throws and the update is reported as a failure.
					int srtOrder = ((Integer)exFrmBio.get("stack_order")).intValue();
					if(srtOrder == UNDOLOG_FRAME_STACK_ORDER)
					{
						String frameId = exFrmBio.getString("asuop_conv_stack_frame_key");		
										
						if(asuSess.ulFrameRemoved.contains(frameId))
						{
							exFrmBio.delete();
						}
					}
					else
					{
						exFrmBio.delete();	
					}

				}
			}
			
			// Live frames are rewritten with stack_order equal to their current index, as in
			// createConversation.
			for(int i = 0; i < asuSess.getFramesSize() &&
				dialogCompleted == false; i++)
			{
				ASUSession.StackFrame sf = asuSess.getFrame(i);
				Bio frameBio = null;

				// New live-frame ids are assigned before any undo entry is inserted below, so
				// newly inserted entries that point at a live frame copy the new id.
				sf.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();

				frameBio = uow.createBio("asuop_conv_stack_frame");

				frameBio.set("asuop_conv_stack_frame_key",	sf.id);
				frameBio.set("asuop_user_conv_key",			asuSess.getID());
				frameBio.set("stack_order",					new Integer(i));
				frameBio.set("chain_name",					sf.chainVAK.getName());
				frameBio.set("deployment_domain",			sf.chainVAK.getDeploymentDomain());
				frameBio.set("return_node_name",				sf.returnNodeName);
				frameBio.set("cur_nav_step_name",			sf.currentNavStepName);			
				frameBio.set("related_bio_ref",				sf.relatedBioRefString);
				
				if(sf.stepsReached != null)
				{
					Iterator stepItr = sf.stepsReached.iterator();
					
					while(stepItr.hasNext())
					{
						String	stepName = (String) stepItr.next();
								
						Bio stepBio = uow.createBio("asuop_frame_step");

						stepBio.set("asuop_frame_step_key",			GUID.getRandomGuidAsStringForInsert());
						stepBio.set("asuop_conv_stack_frame_key",	sf.id);
						stepBio.set("step_name",						stepName);
					}
				}				
				
				if(sf.sessionVars != null)
				{
					Iterator sessVarIter = sf.sessionVars.keySet().iterator();
					while(sessVarIter.hasNext())
					{
						String sessVarName = (String) sessVarIter.next(),
								sessVarValue = (String) sf.sessionVars.get(sessVarName);
	
						Bio frameSVBio = uow.createBio("asuop_frame_sess_var");
	
						frameSVBio.set("asuop_frame_sess_var_key",GUID.getRandomGuidAsStringForInsert());
						frameSVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameSVBio.set("sess_var_name",					sessVarName);
						frameSVBio.set("var_value",						sessVarValue);
					}
				}
							
				if(sf.nodeVars != null)
				{
					Iterator nvItr = sf.nodeVars.keySet().iterator();
					while(nvItr.hasNext())
					{
						String nodeVarName = (String) nvItr.next(),
								nodeVarValue = (String) sf.nodeVars.get(nodeVarName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_node_var");
	
						frameNVBio.set("asuop_frame_node_var_key",GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
						frameNVBio.set("node_var_name",						nodeVarName);
						frameNVBio.set("var_value",							nodeVarValue);
					}
				}
								
				if(sf.returnValues != null)
				{
					Iterator rvItr = sf.returnValues.keySet().iterator();
					
					while(rvItr.hasNext())
					{
						String rvName	= (String) rvItr.next(),
								rvValue = (String) sf.returnValues.get(rvName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_retval");
	
						frameNVBio.set("asuop_frame_chain_retval_key",	GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",		sf.id);
						frameNVBio.set("ret_val_name",						rvName);
						frameNVBio.set("var_value",							rvValue);
					}
				}
								
				if(sf.chainParams != null)
				{
					Iterator cpItr = sf.chainParams.keySet().iterator();
	
					while(cpItr.hasNext())
					{
						String cpName	= (String) cpItr.next(),
								cpValue = (String) sf.chainParams.get(cpName);
	
						Bio frameNVBio = uow.createBio("asuop_frame_chain_param");
	
						frameNVBio.set("asuop_frame_chain_param_key",	GUID.getRandomGuidAsStringForInsert());
						frameNVBio.set("asuop_conv_stack_frame_key",		sf.id);
						frameNVBio.set("chain_param_name",				cpName);
						frameNVBio.set("var_value",						cpValue);
					}
				}
			}
								
			// Undo-only frames whose id is still null have never been stored; those with an id
			// were kept by the deletion pass above and are not written again.
			Iterator ulfItr = asuSess.getUndoLogFrames().values().iterator();
			while(ulfItr.hasNext() &&
				dialogCompleted == false)
			{
				ASUSession.StackFrame sf = ((ASUSession.StackFrame) ulfItr.next());

				// The null check on sf matters because resumeConversation can put a null value
				// into the undo frame map when an entry's frame key matches no undo-only frame.
				if(sf != null && sf.id == null)
				{				
					Bio frameBio = null;

					sf.id = com.quaretec.shr.util.GUID.getRandomGuidAsStringForInsert();
	
					frameBio = uow.createBio("asuop_conv_stack_frame");
	
					frameBio.set("asuop_conv_stack_frame_key",		sf.id);
					frameBio.set("asuop_user_conv_key",			asuSess.getID());
					frameBio.set("chain_name",					sf.chainVAK.getName());
					frameBio.set("deployment_domain",			sf.chainVAK.getDeploymentDomain());
					frameBio.set("return_node_name",			sf.returnNodeName);
					frameBio.set("cur_nav_step_name",			sf.currentNavStepName);			
					frameBio.set("stack_order",					new Integer(UNDOLOG_FRAME_STACK_ORDER));
					frameBio.set("related_bio_ref",				sf.relatedBioRefString);					

					if(sf.stepsReached != null)
					{
						Iterator stepItr = sf.stepsReached.iterator();
						
						while(stepItr.hasNext())
						{
							String	stepName = (String) stepItr.next();
									
							Bio stepBio = uow.createBio("asuop_frame_step");
	
							stepBio.set("asuop_frame_step_key",			GUID.getRandomGuidAsStringForInsert());
							stepBio.set("asuop_conv_stack_frame_key",	sf.id);
							stepBio.set("step_name",						stepName);
						}
					}					
					if(sf.sessionVars != null)
					{
						Iterator sessVarIter = sf.sessionVars.keySet().iterator();
						while(sessVarIter.hasNext())
						{
							String sessVarName = (String) sessVarIter.next(),
									sessVarValue = (String) sf.sessionVars.get(sessVarName);
		
							Bio frameSVBio = uow.createBio("asuop_frame_sess_var");
		
							frameSVBio.set("asuop_frame_sess_var_key",GUID.getRandomGuidAsStringForInsert());
							frameSVBio.set("asuop_conv_stack_frame_key",	sf.id);
							frameSVBio.set("sess_var_name",					sessVarName);
							frameSVBio.set("var_value",						sessVarValue);
						}
					}
								
					if(sf.nodeVars != null)
					{
						Iterator nvItr = sf.nodeVars.keySet().iterator();
						while(nvItr.hasNext())
						{
							String nodeVarName = (String) nvItr.next(),
									nodeVarValue = (String) sf.nodeVars.get(nodeVarName);
		
							Bio frameNVBio = uow.createBio("asuop_frame_node_var");
		
							frameNVBio.set("asuop_frame_node_var_key",GUID.getRandomGuidAsStringForInsert());
							frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
							frameNVBio.set("node_var_name",						nodeVarName);
							frameNVBio.set("var_value",							nodeVarValue);
						}
					}
									
					if(sf.returnValues != null)
					{
						Iterator rvItr = sf.returnValues.keySet().iterator();
						
						while(rvItr.hasNext())
						{
							String rvName	= (String) rvItr.next(),
									rvValue = (String) sf.returnValues.get(rvName);
		
							Bio frameNVBio = uow.createBio("asuop_frame_chain_retval");
		
							frameNVBio.set("asuop_frame_chain_retval_key",	GUID.getRandomGuidAsStringForInsert());
							frameNVBio.set("asuop_conv_stack_frame_key",		sf.id);
							frameNVBio.set("ret_val_name",						rvName);
							frameNVBio.set("var_value",							rvValue);
						}
					}
									
					if(sf.chainParams != null)
					{
						Iterator cpItr = sf.chainParams.keySet().iterator();
		
						while(cpItr.hasNext())
						{
							String cpName	= (String) cpItr.next(),
									cpValue = (String) sf.chainParams.get(cpName);
		
							Bio frameNVBio = uow.createBio("asuop_frame_chain_param");
		
							frameNVBio.set("asuop_frame_chain_param_key",GUID.getRandomGuidAsStringForInsert());
							frameNVBio.set("asuop_conv_stack_frame_key",	sf.id);
							frameNVBio.set("chain_param_name",				cpName);
							frameNVBio.set("var_value",						cpValue);
						}
					}
				}
			}
			
			boolean matchFound = false;

			// Each session entry is looked up by key in ulBios, the same collection walked by the
			// deletion pass; only entries with no matching stored key are inserted.
			for(int i = 0; i < asuSess.getUndoLogSize() &&
				dialogCompleted == false; i++)
			{
				ASUSession.UndoLogEntry ul = asuSess.getUndoLogEntry(i);
				
				// Looks @ matching IDs to see if a UL has been added
				for(int ulCnt = 0; ulCnt < ulBios.size(); ulCnt++)
				{
					ulBio = ulBios.elementAt(ulCnt);
					String ulId = ulBio.getString("asuop_chain_undo_log_key");
					
					if((ulId.equals(ul.id)))
					{
						matchFound = true;
						break;
					}
				}
				
				// Found a matching ID, so nothing to insert, else insert the new UL Bio
				if(matchFound == true)
				{
					// Reset so the next entry starts its search unmatched.
					matchFound = false;
				}
				else
				{
					ulBio = uow.createBio("asuop_chain_undo_log");
	
					ulBio.set("asuop_user_conv_key",				asuSess.getID());
					ulBio.set("asuop_chain_undo_log_key",		ul.id);
					ulBio.set("log_type",						String.valueOf(ul._type));
					ulBio.set("node_name",						ul._nodeName);
					// A new entry's order is its current index; e.g. with stored entries at orders
					// 0 and 1, a third entry at index 2 is stored with order 2.
					ulBio.set("undo_log_order",					new Integer(i));
					
					// An undo log entry may not be associated with a frame
					if(ul._frame != null)
					{
						// For a live frame this is the id assigned earlier in this call; for an
						// undo-only frame it is the kept id or the one just assigned.
						ulBio.set("asuop_conv_stack_frame_key",	ul._frame.id);
					}
				}
			}						
		}
		catch(EpiDataException ede)
		{
			// Both handlers name the conversation ID; data-layer errors get their own code and
			// other dialog exceptions pass through unchanged.
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_UPDATE_CONVERSATION",
				"Could not update Dialog Conversation {0} due to database access failure", 0L, ede, 
				new Object[] {asuSess.getID()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_UPDATE_CONVERSATION_FAILED",
					"Could not update Dialog Conversation {0} ", 0L, ex, 
					new Object[] {asuSess.getID()});			
		}
	}
	
	/**
	 * Resumes a conversation and sets it to unparked status before any processing. 
	 * 
	 * @param	convBioRef	Bio Reference pointing to Conversation Bio that needs to be unparked
	 * @param	appName		Application Name
	 */		
	public static ASUSession unparkConversation(BioRef convBioRef, String appName) throws EpiDialogException
	{
		ASUSession asuSess = null;
				
		try
		{						
			// The conversation is loaded into a new session with its own BioService and unit of
			// work, so the returned session is separate from any session already in memory.
			asuSess = resumeConversation(convBioRef,appName);
								
			// Completion is checked before the parked flag, so a completed conversation reports
			// the completion error even if it is also parked.
			if(asuSess.isComplete() == 1)
			{
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_UNPARK_COMPL_CONVERSATION",
							"Cannot unpark Dialog Conversation {0} that has been completed", 
							new Object[] {convBioRef.getKeyString()});			
			}
			if(asuSess.isParked() == 0)
			{
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_UNPARK_UNPARKED_CONVERSATION",
							"Cannot unpark Dialog Conversation {0} that is not parked", 
							new Object[] {convBioRef.getKeyString()});			
			}
				
			// The stored column and the in-memory flag are both cleared; this method changes the
			// bio but calls nothing to save it.
			asuSess.getBio().set("is_parked",new Integer(0));
			asuSess.setIsParked(0);
						
			return(asuSess);
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_UNPARK_CONVERSATION",
				"Could not unpark Dialog Conversation {0} due to database access failure", 0L, ede, 
				new Object[] {convBioRef.getKeyString()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_UNPARK_CONVERSATION",
					"Could not unpark Dialog Conversation {0} due to database access failure", 0L, ex, 
					new Object[] {convBioRef.getKeyString()});			
		}		
	}

	/**
	 * Resumes an existing conversation and parks the curent conversation.
	 * 
	 * @param	convBioRef	Bio Reference pointing to Conversation bio that needs to be parked
	 * @param	appName		Application Name
	 */			
	public static ASUSession parkConversation(	BioRef convBioRef, String appName) throws EpiDialogException
	{
		UnitOfWork 	uow 			= null;
		Bio 			convBio 	= null;
		ASUSession 	asuSess		= null;
				
		try
		{
			// Loads a fresh session as unparkConversation does, but checks the parked flag before
			// completion, the reverse order.
			asuSess = resumeConversation(convBioRef,appName);
						
			if(asuSess.isParked() == 1)
			{
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_PARK_PARKED_CONVERSATION",
							"Could not Park Dialog Conversation {0}. Tt is already Parked", 
							new Object[] {convBioRef.getKeyString()});			
			}
			
			if(asuSess.isComplete() == 1)
			{
				throw new EpiDialogException("EXP_DIALOGS_CANNOT_PARK_COMPL_CONVERSATION",
							"Could not Park Dialog Conversation {0}. It has been Completed", 
							new Object[] {convBioRef.getKeyString()});			
			}
				
			// The session's parked time and the stored park_time come from the same Calendar
			// object, so they hold the same instant.
			asuSess.setParkedTime(Calendar.getInstance());
		
			asuSess.getBio().set("park_time",asuSess.getParkedTime());
			asuSess.getBio().set("is_parked",new Integer(1));
			asuSess.setIsParked(1);
					
			return(asuSess);
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_PARK_CONVERSATION",
				"Could not park Dialog Conversation {0} due to database access failure", 0L, ede, 
				new Object[] {convBioRef.getKeyString()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_PARK_FAILED",
					"Could not park Dialog Conversation {0}", 0L, ex, 
					new Object[] {convBioRef.getKeyString()});			
		}
	}

	/**
	 * Resumes/Loads an existing conversation from the database.
	 * 
	 * @param	convBioRef	Bio Reference pointing to Conversation Bio that needs to be loaded
	 * @param	appName		Application Name
	 */			
	public static ASUSession resumeConversation(BioRef	convBioRef,	String appName) throws EpiDialogException
	{
		BioService 	bioService 	= null;
		UnitOfWork 	uow 		= null;
		Bio 		convBio 	= null;	
		Metadata md				= null;
		ASUSession 	asuSess 	= null;		
		
		try
		{			
			md = Metadata.getInstance(appName);
			// A new BioService and unit of work are used on every call, and the related bios
			// fetched below are fetched through this same unit of work.
			bioService 	= BioServiceUtil.getBioService(appName);
			uow 		= bioService.getUnitOfWork();
			convBio 	= uow.fetchBio(convBioRef);
						
			asuSess = new ASUSession();
			asuSess.setBioService(bioService);
			asuSess.setBio(convBio);
						
			// Scalar columns are copied straight into the session; the casts expect Calendar and
			// Integer columns, and start_time must be present because every chain lookup below
			// reads it.
			asuSess.setID(convBio.getString("asuop_user_conv_key"));
			asuSess.setCustomerID(	convBio.getString("customer_id"));
			asuSess.setAgentID(	convBio.getString("agent_id"));
			asuSess.setParkedTime(	(java.util.Calendar)	convBio.get("park_time"));
			asuSess.setCurrentNodeName(	convBio.getString("current_node_name"));
			asuSess.setResponseID(	(java.lang.Integer)	convBio.get("response_id"));
			asuSess.setNodeEntryTime(	(java.util.Calendar)	convBio.get("node_entry_time"));
			asuSess.setIsComplete(	(java.lang.Integer)	convBio.get("is_complete"));
			asuSess.setLoggingLevel( convBio.getString("logging_level"));
			asuSess.setIsParked(	(java.lang.Integer)	convBio.get("is_parked"));
			asuSess.setAgentLocale(convBio.getString("locale"));
			asuSess.setStartTime(	(java.util.Calendar)	convBio.get("start_time"));
			asuSess.setUserId(		convBio.getString("user_id"));
			asuSess.setLogSessionKey(	convBio.getString("conv_log_key"));
			
			// completed_time is copied only when stored, otherwise the new session's value is left
			// as it is.
			if(convBio.get("completed_time") != null)
			{
				asuSess.setCompletedTime(								convBio.get("completed_time")!=null?
					(java.util.Calendar)	convBio.get("completed_time"):null);
			}						

			
			// rebuild our stack frames
			BioCollection frames = (BioCollection) convBio.get("asuop_conv_stack_frames");
			// stackOrder counts the live frames pushed so far; each live-frame iteration pushes
			// the frame whose stack_order equals this counter, not necessarily the frame at index
			// i.
			int stackOrder = 0;
			// Undo-only frames are kept here by key so that undo log entries can be linked to them
			// further down.
			HashMap ulFrames = new HashMap();
				
			for(int i = 0; i < frames.size(); i++)
			{
				ASUSession.StackFrame sFrame = new ASUSession.StackFrame();
				
				Bio sf = frames.elementAt(i);

				// The chain definition must still exist for the conversation start time, otherwise an exception is thrown
				String dialogName = sf.getString("chain_name");
				String deplDomain = sf.getString("deployment_domain");			
				// The chain is looked up as it was at the conversation start time; a missing
				// definition aborts the whole resume with EXP_DIALOGS_DEFINITION_MODIFIED.
				Chain ch = ((ChainManager) Metadata.getInstance(appName).getManager("ChainManager")).getChainUsingTimestamp(dialogName,deplDomain,asuSess.getStartTime().getTime().getTime());
				
				if(ch == null)
				{
					throw new EpiDialogException("EXP_DIALOGS_DEFINITION_MODIFIED",
								"Dialog {0} definition has been modified since this Conversation {1} has been saved", 
								new Object[] {dialogName,convBioRef.getKeyString()});			
				}

				// Example: frames stored in the order [2, undo, 0, 1] push order 0 when i is 0,
				// order 1 when i is 2 and order 2 when i is 3, while the undo frame at i = 1 goes
				// to ulFrames; live orders must run 0, 1, 2 without gaps or the frames after a gap
				// are never pushed.
				if(((Integer)sf.get("stack_order")).intValue() != UNDOLOG_FRAME_STACK_ORDER)
				{
					for(int j = 0; j < frames.size(); j++)
					{
						// sf is reassigned to the matching frame bio, so after the break the child
						// collections read below belong to the frame actually pushed.
						sf = frames.elementAt(j);
	
						if(((Integer)sf.get("stack_order")).intValue() == stackOrder)
						{	
							String chainName = sf.getString("chain_name");
							String chainDomain = sf.getString("deployment_domain");			
							// The chain is looked up again for the matched frame, which may name a
							// different chain than the frame at index i checked above.
							ch = ((ChainManager) Metadata.getInstance(appName).getManager("ChainManager")).getChainUsingTimestamp(chainName,chainDomain,asuSess.getStartTime().getTime().getTime());				
							
							sFrame.id							=	(String) sf.get("asuop_conv_stack_frame_key");
							sFrame.returnNodeName				=	(String) sf.get("return_node_name");
							sFrame.currentNavStepName			=	(String) sf.get("cur_nav_step_name");
							sFrame.relatedBioRefString			=	sf.getString("related_bio_ref");
							// A live frame with a related reference has that bio fetched through
							// the conversation's unit of work; the last such frame pushed decides
							// the session's related bio.
							if(sFrame.relatedBioRefString != null)
							{
								Bio chRelBio = getRelatedBio(	convBio.getUnitOfWork(),
																	sFrame.relatedBioRefString,
																	null);
								asuSess.setRelatedBio(chRelBio);
							}
							sFrame.chainVAK						=	ch.vak;
							asuSess.pushFrame(sFrame);
							
							stackOrder++;
							
							break;
						}
					}
				}
				else
				{
					// Undo-only frames are filled from their own bio and kept out of the live
					// stack.
					sFrame.id							=	sf.getString("asuop_conv_stack_frame_key");
					sFrame.returnNodeName				=	sf.getString("return_node_name");
					sFrame.currentNavStepName			=	sf.getString("cur_nav_step_name");
					sFrame.relatedBioRefString			=	sf.getString("related_bio_ref");
					sFrame.chainVAK						=	ch.vak;
					ulFrames.put(sFrame.id,sFrame);
				}
											
					// This block runs for both kinds of frame and fills the sFrame built above
					// from sf's child collections; a null collection is skipped.
					BioCollection sessVars = (BioCollection) sf.get("asuop_frame_sess_vars");
					if(sessVars != null)
					{
						for(int idx = 0; idx < sessVars.size(); idx++)
						{
							Bio sessVar = sessVars.elementAt(idx);
							sFrame.sessionVars.put( (String) sessVar.get("sess_var_name"), (String) sessVar.get("var_value"));					
						}
					}
														
					BioCollection nodeVars = (BioCollection) sf.get("asuop_frame_node_vars");
					if(nodeVars != null)
					{
						for(int idx = 0; idx < nodeVars.size(); idx++)
						{
							Bio nodeVar = nodeVars.elementAt(idx);
							sFrame.nodeVars.put( nodeVar.get("node_var_name"), nodeVar.get("var_value"));					
						}
					}
					
					BioCollection steps = (BioCollection) sf.get("asuop_frame_steps");
					if(steps != null)
					{
						for(int idx = 0; idx < steps.size(); idx++)
						{
							Bio step = steps.elementAt(idx);
							sFrame.stepsReached.add( step.get("step_name"));					
						}
					}															
					BioCollection chParams = (BioCollection) sf.get("asuop_frame_chain_params");
					if(chParams != null)
					{
						for(int idx = 0; idx < chParams.size(); idx++)
						{
							Bio chParam = chParams.elementAt(idx);
							sFrame.chainParams.put( chParam.get("chain_param_name"), chParam.get("var_value"));					
						}
					}
					
					BioCollection retVals = (BioCollection) sf.get("asuop_frame_chain_retvals");
					if(retVals != null)
					{
						for(int idx = 0; idx < retVals.size(); idx++)
						{
							Bio retVal = retVals.elementAt(idx);
							sFrame.returnValues.put( retVal.getString("ret_val_name"), retVal.getString("var_value"));					
						}
					}										
			}									

			// rebuild our undo log
			BioCollection undoLogs = (BioCollection) convBio.get("asuop_chain_undo_logs");
			// Entries are pushed in undo_log_order: for each k the inner loop pushes the entry
			// whose order is k. Stored orders [1, 0, 2] push the entries ordered 0, 1, 2, and an
			// order outside 0 to size - 1 is never pushed.
			for(int k = 0; k < undoLogs.size(); k++)
			{
				for(int l = 0; l < undoLogs.size(); l++)
				{
					ASUSession.UndoLogEntry ule = null;
					Bio ul = undoLogs.elementAt(l);
					
					if(((Integer)ul.get("undo_log_order")).intValue() == k)
					{
						ule = new ASUSession.UndoLogEntry();

						ule.id										= ul.getString("asuop_chain_undo_log_key");
						ule._nodeName							= ul.getString("node_name");
						ule._type 								= (Integer) ul.get("log_type");
						// May not be associated w/ a Frame
						String frameGUID = ul.getString("asuop_conv_stack_frame_key");
						// Only undo-only frames are in ulFrames, so a key pointing anywhere else
						// leaves _frame null and stores a null value in the undo frame map.
						if(frameGUID != null)
						{
							ASUSession.StackFrame sf = (ASUSession.StackFrame) ulFrames.get(frameGUID);
							ule._frame								= sf;

							asuSess.getUndoLogFrames().put(ule.id,sf);
						}
							
						asuSess.pushUndoLog(ule);
					}
				}
			}						
														
			// Dialog rows are rebuilt last; their session variables, return values, node variables
			// and answers go through the session's put methods keyed by chain name, while steps
			// are added to the dialog directly.
			BioCollection convDialogs = (BioCollection) convBio.get("asuop_conv_chains");
			if(convDialogs != null)
			{
				for(int k = 0; k < convDialogs.size(); k++)
				{
					Bio convDialog = convDialogs.elementAt(k);
	
					ASUSession.Dialog dialog = new ASUSession.Dialog();
					dialog.id					=	convDialog.getString("asuop_conv_chain_key");
					dialog.chainName				=	convDialog.getString("chain_name");
					dialog.deploymentDomain	=	convDialog.getString("deployment_domain");

					asuSess.addDialog(dialog);
					
					// Uses the same start-time lookup as the frames to set the dialog's vak.
					Chain ch = ((ChainManager) Metadata.getInstance(appName).getManager("ChainManager")).getChainUsingTimestamp(dialog.chainName,dialog.deploymentDomain,asuSess.getStartTime().getTime().getTime());
					
					dialog.vak = ch.vak;				
					
					BioCollection sessVars = (BioCollection) convDialog.get("asuop_chain_sess_vars");
					
					for(int varidx = 0; varidx < sessVars.size(); varidx++)
					{
						Bio sessVarBio = sessVars.elementAt(varidx);
						asuSess.putSessVar(dialog.chainName,sessVarBio.getString("sess_var_name"),sessVarBio.getString("var_value"));
					}		
					BioCollection retVals = (BioCollection) convDialog.get("asuop_chain_ret_vals");
					
					for(int varidx = 0; varidx < retVals.size(); varidx++)
					{
						Bio retValBio = retVals.elementAt(varidx);
						asuSess.putReturnValue(dialog.chainName,retValBio.getString("ret_val_name"),retValBio.getString("var_value"));
					}					
					BioCollection nodeVars = (BioCollection) convDialog.get("asuop_chain_node_vars");
					
					for(int varidx = 0; varidx < nodeVars.size(); varidx++)
					{
						Bio nodeVarBio = nodeVars.elementAt(varidx);
						asuSess.putNodeVar(dialog.chainName,nodeVarBio.getString("node_name"),nodeVarBio.getString("node_var_name"),nodeVarBio.getString("var_value"));
					}				
					BioCollection nodeAnswers = (BioCollection) convDialog.get("asuop_chain_node_anss");
					
					for(int varidx = 0; varidx < nodeAnswers.size(); varidx++)
					{
						Bio nodeAnsBio = nodeAnswers.elementAt(varidx);
						
						asuSess.putAnswer(dialog.chainName,nodeAnsBio.getString("node_name"),nodeAnsBio.getString("question_name"),nodeAnsBio.getString("ans_value"));
					}					
					BioCollection steps = (BioCollection) convDialog.get("asuop_chain_steps");
					if(steps != null)
					{
						for(int idx = 0; idx < steps.size(); idx++)
						{
							Bio step = steps.elementAt(idx);
							dialog.stepsReached.add( step.getString("step_name"));					
						}
					}										
				}
			}								
					
			return(asuSess);		
		}
		catch(BioNotFoundException bnfe)
		{
			// A missing conversation row is reported under its own not-found code, ahead of the
			// general data-error and failure handlers.
			throw new EpiDialogException("EXP_DIALOGS_CONVERSATION_NOTFOUND",
				"Dialog Conversation {0} does not exist", 0L, bnfe, 
				new Object[] {convBioRef.getKeyString()});			
		}		
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_QUERY_FIND_EXCEPTION",
				"Search for Dialog Conversation {0} failed due to database access failure", 0L, ede, 
				new Object[] {convBioRef.getKeyString()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_FIND_EXCEPTION",
					"Dialog Conversation {0} not found", 0L, ex, 
					new Object[] {convBioRef.getKeyString()});			
		}				
	}
						
	/**
	 * Creates the Conversation Log for the appropriate logging level.
	 * 
	 * @param	asuSess	ASUSession Object to be saved/updated 
	 * @param	appName	Application Name
	 */			
		
	public static void logSessionStart(ASUSession asuSess, String appName) throws EpiDialogException
	{
		UnitOfWork 	uow 		= null;
		Bio 		convLogBio	= null;
		
		// The level is read before the try block; "None" turns off all conversation logging.
		String		dblogLevel = asuSess.getLoggingLevel();

		try
		{
			if(dblogLevel.equals("None"))
			{
				return;
			}
			
			// The log row goes into the conversation bio's unit of work, so getBio must already
			// return the conversation row.
			uow = asuSess.getBio().getUnitOfWork();
			convLogBio = uow.createBio("asuop_log_conv");

			String logKey = GUID.getRandomGuidAsStringForInsert();

			convLogBio.set("asuop_log_conv_key",logKey);			
			convLogBio.set("chain_name",					asuSess.getCurrentChain().vak.getName());
			convLogBio.set("deployment_domain",			asuSess.getCurrentChain().vak.getDeploymentDomain());
			convLogBio.set("customer_id",					asuSess.getCustomerID());
			convLogBio.set("agent_id",						asuSess.getAgentID());
			convLogBio.set("entry_time",					Calendar.getInstance());
			convLogBio.set("locale",						asuSess.getAgentLocale().toString());
			
			// createConversation copies this key into conv_log_key and updateConversationBio does
			// not, so the conversation row carries the key only if this runs before
			// createConversation; logNodeCompletion and logSessionCompletion read it too.
			asuSess.setLogSessionKey(logKey);
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_CREATE_CONVERSATION_LOG",
				"Could not create log entry for Dialog Conversation {0} due to database access failure", 0L, ede, 
				new Object[] {asuSess.getID()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_CREATE_CONVERSATION_LOG_FAILED",
					"Could not create log entry for Dialog Conversation {0}", 0L, ex, 
					new Object[] {asuSess.getID()});			
		}
	}

	/**
	 * Saves the Conversation Node Log and any Question Logs of the current node.
	 * 
	 * @param	asuSess	ASUSession Object to be saved/updated off
	 * @param	appName	Application Name
	 */					
	public static void logNodeCompletion(ASUSession asuSess, String appName) throws EpiDialogException	
	{
		UnitOfWork 	uow 		= null;
		Bio 		convLogBio	= null;
		
		String dblogLevel = asuSess.getLoggingLevel();		

		try
		{
			if(dblogLevel.equals("None"))
			{
				return;
			}
			
			// One node log row per call, linked to the conversation log by the key set in
			// logSessionStart; entry time comes from the session and exit time is now.
			uow = asuSess.getBio().getUnitOfWork();		
			convLogBio = uow.createBio("asuop_log_node");
			String logKey = GUID.getRandomGuidAsStringForInsert();
	
			convLogBio.set("asuop_log_node_key",	logKey);
			convLogBio.set("asuop_log_conv_key",	asuSess.getLogSessionKey());		
			convLogBio.set("node_name",				asuSess.getCurrentNode().asu_node_name);		
			convLogBio.set("entry_time",			asuSess.getNodeEntryTime());		
			convLogBio.set("exit_time",				Calendar.getInstance());		
			
			// Only questions of the current node with dblog_enabled get a question row.
			Iterator it = asuSess.getCurrentNode().asu_questions.iterator();
			
			while (it.hasNext())
			{
				Bio logQBio = null;
				Question q = (Question)(it.next());			
				if(q.dblog_enabled)
				{
					logQBio = uow.createBio("asuop_log_question");
					
					String qKey = GUID.getRandomGuidAsStringForInsert();
			
					logQBio.set("asuop_log_question_key",	qKey);
					logQBio.set("asuop_log_node_key",		logKey);
					logQBio.set("question_name",				q.asu_question_name);			
					
					String sAnswer = asuSess.getAnswer(q.asu_question_name);
					
					// The stored answer is passed through TextUtil.truncate with a limit of 128.
					logQBio.set("answer",
						TextUtil.truncate(asuSess.getAnswer(q.asu_question_name),
												128));
					
					// If we are at Conversational Level, then log the question and answers that was asked in DB
					boolean bLogConversational = dblogLevel.equals("Conversational"); 
					// At the Conversational level, the question text from the conversation map and
					// a readable answer are stored as well; when the raw answer matches an answer
					// choice, that choice's text for the agent locale is stored instead of the raw
					// value.
					if(bLogConversational)
					{	
						String sConvQuestion = (String)asuSess.getConversationMap().get(q.asu_question_name); 
						logQBio.set("conv_question",sConvQuestion);					

						String sConvAnswer = (q.asu_answer_choices_nf.contains(sAnswer) ?
							((AnswerChoice) q.asu_answer_choices_nf.get(sAnswer)).getLocaleAnswer(asuSess.getAgentLocale()).answer_text : sAnswer);
						logQBio.set("conv_answer",sConvAnswer);
					}			
				}
			}			
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_CREATE_NODE_LOG",
				"Could not create log entry for Conversation {0} at Node {1} due to database access failure", 0L, ede, 
				new Object[] {asuSess.getID(), asuSess.getCurrentNode().asu_node_name});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_CREATE_NODE_LOG_FAILED",
					"Could not create log entry for Conversation {0} at Node {1}", 0L, ex, 
					new Object[] {asuSess.getID(), asuSess.getCurrentNode().asu_node_name});			
		}			
	}
	
	/**
	 * Gets the related bio retrieved after deserializing.
	 * 
	 * @param	convUOW	UOW to be used while fetching related Bio
	 * @param	serializedBioRef	String representing related Bio Reference
	 */					
	public static Bio getRelatedBio(UnitOfWork convUOW, String serializedBioRef, String appName) throws EpiDialogException
	{
		BioService	bioService	= null;
		UnitOfWork	uow			= null;
		Bio		relBio	= null;
				
		try
		{
			// Callers passing a unit of work, as resumeConversation does, get the bio in that unit
			// of work and may pass a null appName; otherwise a new BioService is fetched for
			// appName.
			if(convUOW != null)
			{
				uow = convUOW;
			}
			else
			{
				bioService 	= BioServiceUtil.getBioService(appName);
				uow 		= bioService.getUnitOfWork();
			}
			
			// The string is the serialized BioRef held in a frame's related_bio_ref column.
			BioRef bioref = BioRef.createBioRefFromString(serializedBioRef);
					
			relBio = uow.fetchBio(bioref);
			
	    	return(relBio);
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_FIND_RELATED_BIO",
				"Could not find Object using reference {0} due to non existence or database access failure", 0L, ede, 
				new Object[] {serializedBioRef});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_FIND_RELATED_BIO_FAILED",
					"Could not find Object using reference {0}", 0L, ex, 
					new Object[] {serializedBioRef});			
		}
	}
				
	/**
	 * Updates the Conversation log with the exit time.
	 * 
	 * @param	asuSess	ASUsession Object to be saved/updated
	 * @param	appName	Application Name
	 */					
	public static void logSessionCompletion(ASUSession asuSess, String appName) throws EpiDialogException
	{
		UnitOfWork uow = null;
		Bio convNodeLogBio = null;
				
	    try
	    {
			String dblogLevel = asuSess.getLoggingLevel();			
			if(dblogLevel.equals("None"))
			{
				return;
			}
			
			uow = asuSess.getBio().getUnitOfWork();

			// The conversation log row is found by querying on its key rather than held from
			// logSessionStart, so this also works on a session restored by resumeConversation.
			HelperBio hBio = uow.createHelperBio("asuop_log_conv");
			hBio.set("asuop_log_conv_key",asuSess.getLogSessionKey());

			BioCollection logBios = uow.findByQuery(hBio.getQuery());
			Bio convLogBio = null;

			// When no row matches, nothing is updated and no error is raised; only the first match
			// gets the exit time.
			if(logBios != null)
			{
				if(logBios.size() > 0)
				{
					convLogBio = logBios.elementAt(0);
					convLogBio.set("exit_time",Calendar.getInstance());
				}
			}
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_MARK_CONVERSATION_COMPLETE",
				"Could not modify Dialog Conversation {0} to Complete status due to database access failure", 0L, ede, 
				new Object[] {asuSess.getID()});			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_MARK_CONVERSATION_COMPLETE_FAILED",
					"Could not modify Dialog Conversation {0} to Complete status", 0L, ex, 
					new Object[] {asuSess.getID()});			
		}			
	}
		
	/**
	 * Retrieves all the parked conversations for the given customer/agent or all parked conversations without a filter.
	 * 
	 * @param	customerId	String representing Customer Id.  May be null.
	 * @param	agentId	String representing Agent Id.  May be null.
	 * @param	appName	Application Name
	 */
			
	public static BioCollection getParkedConversations(	String customerId,
															String agentId, 
															String appName)	throws EpiDialogException
	{
		BioService	bioService	= null;
		UnitOfWork	uow				= null;

		BioCollection convBios = null;
		ArrayList returnList = null;
				
		try
		{				
			bioService = BioServiceUtil.getBioService(appName);
			uow = bioService.getUnitOfWork();
	
			HelperBio hBio = uow.createHelperBio("asuop_user_conv");			
			// is_parked = 1 is always part of the query; a null customer or agent ID leaves that
			// column unfiltered, so passing both as null returns every parked conversation.
			hBio.set("is_parked", new Integer(1));
			
			if(customerId != null)
			{
				hBio.set("customer_id", customerId);
			}

			if(agentId != null)
			{
				hBio.set("agent_id", agentId);
			}

			convBios = uow.findByQuery(
				hBio.getQuery());

			return(convBios);
		}
		catch(EpiDataException ede)
		{
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_FIND_PARKED_DIALOGS",
				"Could not find parked Dialog Conversations due to database access failure ", ede);			
		}
		catch(Exception ex)
		{
			if(ex instanceof EpiDialogException)
				throw (EpiDialogException) ex;
			else
				throw new EpiDialogException("EXP_DIALOGS_FIND_PARKED_DIALOGS_FAILED",
					"Could not find parked Dialog Conversations", ex);
		}
		finally
		{
			// The unit of work is closed and the service cleaned up on every exit, including after
			// the return value is computed; errors during cleanup are ignored.
			try
			{
				if(uow != null)
					uow.close();
						
				if(bioService != null)
					bioService.cleanup();
			}
			catch(Exception ignore)
			{
			}
		}
	}
	
	/**
	 * Logger obtained under DialogServiceBean's class rather than this one.
	 */
	private	static	ILoggerCategory	_log
		= LoggerFactory.getInstance(DialogServiceBean.class);
}
