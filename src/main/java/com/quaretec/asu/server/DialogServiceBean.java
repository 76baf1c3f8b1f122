package com.quaretec.asu.server;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.execution.ChainStateMachine;
import com.quaretec.asu.execution.JSRuntime;
import com.quaretec.asu.execution.NavigationRenderer;
import com.quaretec.asu.execution.NodeRenderer;
import com.quaretec.asu.execution.OperationalDataMgr;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainEntrypoint;
import com.quaretec.asu.metadata.ChainHandler;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.metadata.ChainRetval;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeHandler;
import com.quaretec.asu.metadata.Question;
import com.quaretec.asu.metadata.QuestionBinding;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.data.bio.BioCollection;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.data.error.EpiDataException;
import com.quaretec.shr.data.error.OptimisticLockFailureException;
import com.quaretec.shr.data.error.UnitOfWorkException;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.permission.UserRole;
import com.quaretec.shr.sf.EpnyEJBServiceStartup;
import com.quaretec.shr.sf.EpnyServiceBean;
import com.quaretec.shr.sf.EpnyServiceConfig;
import com.quaretec.shr.sf.EpnyServiceContext;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Public entry points of the Dialog service. Each conversation step resumes a conversation, or
 * creates one in start, and runs the chain state machine. It writes the session back into the
 * conversation bio, then saves and closes its unit of work. Rendered content goes back in a
 * HashMap under keys such as "page", "terminate", "navigation", "validationError" and
 * "ConversationBioRef".
 */
public class DialogServiceBean implements DialogService, EpnyServiceBean,
		IDialogConstants, EpnyEJBServiceStartup {
	/**
	 * Set through setServiceContext before startup or any step. Every method reads the app name or
	 * user name from it.
	 */
	private EpnyServiceContext serviceContext;

	/**
	 * Given a ConversationBioRef, its corresponding conversation data is
	 * retrieved. The answers are inserted into the conversation bio and then
	 * the conversation resumed with the state machine running from the nextnode
	 * of the current node till it reaches a good stopping point.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @param questionAnswers
	 *            key value pairs of question names and the corresponding answer
	 *            values.
	 * @param responseId
	 * 			  must match the current response id of the conversation.
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap response(BioRef conversationBioRef, HashMap questionAnswers,
			int responseId) throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();

		try {
			asuSess = OperationalDataMgr.resumeConversation(
					conversationBioRef, serviceContext.getAppName());
			asuSess.setAppName(serviceContext.getAppName());

			// A false result means the current node was re-rendered with a validation error.
			// Transitions are then skipped and the conversation stays on that node.
			if (processRequestAndFireHandlers(asuSess, questionAnswers,
					contentOutput, responseId)) {
				// Transitions are evaluated from the current node, not from node entry. Its
				// response has just been processed, so the state machine moves on to the next
				// node.
				ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_EVAL_TRANSITIONS,
						contentOutput);
			}
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));

			// The conversation bio is updated before the related bio gets the return values, and
			// both happen before the save loop below.
			OperationalDataMgr.updateConversationBio(asuSess);
			asuSess.updateRelatedBioWithReturnValues();
			// Of all the steps, only response logs session completion.
			if (asuSess.isComplete() == 1)
				OperationalDataMgr.logSessionCompletion(asuSess, serviceContext
						.getAppName());// Log session completion event
			// The chain may have parked itself during execution. The caller then receives the
			// terminate marker and the localized parked page.
			if (asuSess.isParked() == 1) {
				contentOutput.put("terminate", "");
				contentOutput.put(
						"page",
						DialogUtil
								.getLocalizedText(asuSess.getAgentLocale(),
										"EDialogsSessionParked"));
			}
		} catch (EpiDialogException ede) {
			_log.error(ede);
			// closeConversation accepts null, which is the case when resumeConversation itself
			// threw.
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			// The conversation ID goes into the message only when a session was obtained.
			EpiDialogException ee = null;
			if (asuSess != null)
				ee = new EpiDialogException(
						"EXP_DIALOGS_CANNOT_GO_TO_NEXT_NODE",
						"Traversal to next node failed for Dialog Conversation {0}",
						0L, ex, new Object[] { asuSess.getID() });
			else
				ee = new EpiDialogException(
						"EXP_DIALOGS_CANNOT_GO_TO_NEXT_NODE_NO_CONV",
						"Traversal to next node failed for Dialog Conversation");
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		// Every branch of this loop clears retry, so the save is attempted once. A lock conflict
		// reaches the caller as EXP_DIALOGS_OPT_LOCK_FAILURE without a second attempt.
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				// This runs after a save that succeeded and after one that failed. Errors are
				// swallowed so they can't hide the save exception or the content being returned.
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}
		return contentOutput;
	}

	/**
	 * This method sets up the answers onto the asuSession object and calls
	 * validation and response handlers for the node whose responses are being
	 * processed.
	 * 
	 * @param asuSess
	 * @param questionAnswers
	 * @param contentOutput
	 * @param responseID
	 * @return true if it's OK to let the ChainStateMachine run the response
	 *         step.
	 * @throws EpiDialogException
	 * @throws IOException
	 */
	protected boolean processRequestAndFireHandlers(ASUSession asuSess,
			HashMap questionAnswers, HashMap contentOutput, int responseID)
			throws EpiDialogException, IOException {
		// Check if the responseID you expected is the same as the current
		// responseID
		// If it is not the same do not execute the code after this check.
		// becasue this could mean that the user did the back button or
		// resubmitted the answers.
		if (responseID != asuSess.currentResponseID())
			throw new EpiDialogException(
					"EXP_DIALOGS_INVALID_RESPONSEID",
					"Can not resubmit an answer form. The browser Back button is not used in this application.");

		// Clear previous answers prior to processing Response question
		// answers and handlers
		asuSess.clearAnswers();

		// Process user responses
		if (questionAnswers != null) {
			// Every submitted value is cast to String. A value of another type throws
			// ClassCastException, which each caller wraps in its generic failure code.
			Iterator itr = questionAnswers.keySet().iterator();
			while (itr.hasNext()) {
				String paramName = (String) itr.next();
				asuSess.putAnswer(paramName, (String) questionAnswers
						.get(paramName));
			}
		}
		Node responseNode = asuSess.getCurrentNode();

		ArrayList alUnansweredQuestions = new ArrayList();
		// A required question counts as unanswered when its answer is null or empty. A nullable
		// question gets "" in place of null, so bindings and handlers later read an empty string.
		Iterator questionIter = responseNode.asu_questions.iterator();
		while (questionIter.hasNext()) {
			Question q = (Question) questionIter.next();
			String answer = asuSess.getAnswer(q.asu_question_name);
			if (q.is_nullable) {
				// Make sure there's an empty entry in the answers HashMap for
				// the question and not a null value
				if (answer == null)
					asuSess.putAnswer(q.asu_question_name, "");
			} else {
				if (answer == null || answer.length() == 0)
					alUnansweredQuestions.add(q.asu_question_name);
			}
		}
		// Any unanswered required question stops processing before the Validate handler runs. The
		// names joined by TextUtil.commaList fill placeholder {0} of the localized message.
		if (alUnansweredQuestions.size() > 0) {
			MessageFormat mf = new MessageFormat(DialogUtil.getLocalizedText(
					asuSess.getAgentLocale(),
					"EDialogsResponseQuestionsUnanswered"));
			String msg = mf.format(new Object[] { TextUtil
					.commaList(alUnansweredQuestions) });
			contentOutput.put("validationError", msg);
			// With state saving on, the node is re-rendered with the answers just submitted.
			// Otherwise it is rendered without them.
			if (asuSess.getCurrentChain().savestate_enabled) {
				HashMap answerMap = asuSess.getAnswers();
				if (answerMap == null)
					new NodeRenderer(asuSess).render(contentOutput);
				else {
					// we should render the passed in node with answers
					// we should be able to do this since the asu session
					// would have the answers keyed in
					new NodeRenderer(asuSess, answerMap)
							.render(contentOutput);
				}
			} else {
				new NodeRenderer(asuSess).render(contentOutput);
			}

			// Returns false with no handler run and no bindings applied, so the caller does not
			// advance the conversation.
			return false;
		}

		// The Validate handler gets the Validator and Answers APIs. Its verdict is read back from
		// apiValidator once the script has run.
		NodeHandler handlerValidate = (NodeHandler) responseNode.asu_node_handlers_nf
				.get("Validate");

		com.quaretec.asu.execution.JSRuntime.Validator apiValidator = new com.quaretec.asu.execution.JSRuntime.Validator();

		JSRuntime.RuntimeAPI[] validateRuntime = new JSRuntime.RuntimeAPI[] {
				new JSRuntime.RuntimeAPI("Validator", apiValidator),
				new JSRuntime.RuntimeAPI("Answers",
						new com.quaretec.asu.execution.JSRuntime.Answers(
								asuSess)) };

		JSRuntime.execute(handlerValidate, responseNode.asu_node_name, asuSess,
				validateRuntime);
		// Node completion is logged only after validation passes. That happens before bindings are
		// applied and before the Response handler runs.
		if (apiValidator.isValid()) {
			// Log node completion event
			OperationalDataMgr.logNodeCompletion(asuSess, serviceContext
					.getAppName());
		} else {
			contentOutput.put("validationError", apiValidator
					.getErrorMsg());
			if (asuSess.getCurrentChain().savestate_enabled) {
				// State saving is enabled so store the answers we had in the
				// session
				HashMap answerMap = asuSess.getAnswers();
				if (answerMap == null)
					new NodeRenderer(asuSess).render(contentOutput);
				else {
					// we should render the passed in node with answers
					// we should be able to do this since the asu session
					// would have the answers keyed in
					new NodeRenderer(asuSess, answerMap)
							.render(contentOutput);
				}
			} else {
				new NodeRenderer(asuSess).render(contentOutput);
			}
			return false;
		}

		// Bindings copy answers into session variables only after validation has passed, so a
		// rejected response never reaches them. Questions without a binding or without a session
		// variable key are skipped.
		Iterator binding_itr = responseNode.asu_questions.iterator();
		while (binding_itr.hasNext()) {
			Question q = (Question) (binding_itr.next());
			QuestionBinding qb = q.asu_question_binding_key;
			if (qb != null) {
				String answer = asuSess.getAnswer(q.asu_question_name);
				if (qb.asu_session_var_key != null) {
					asuSess.putSessVar(qb.asu_session_var_key.asu_session_var_name, answer);
				}
			}
		}

		// The Response handler runs last and gets only the Answers API. Without a Validator it has
		// no way to reject the response at this point.
		NodeHandler handlerResponse = (NodeHandler) responseNode.asu_node_handlers_nf
				.get("Response");

		JSRuntime.RuntimeAPI[] responseRuntime = new JSRuntime.RuntimeAPI[] { new JSRuntime.RuntimeAPI(
				"Answers",
				new com.quaretec.asu.execution.JSRuntime.Answers(asuSess)) };

		JSRuntime.execute(handlerResponse, responseNode.asu_node_name,
				asuSess, responseRuntime);
		return true;
	}

	/**
	 * Given a ConversationBioRef and the node to branch to, its corresponding
	 * conversation data is retrieved. The answers are inserted into the
	 * conversation bio and then the conversation resumed at the branchTo node.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @param toNode
	 *            Node name where conversation's execution will begin.
	 * @param questionAnswers
	 *            key value pairs of question names and the corresponding answer
	 *            values.
	 * @param responseId
	 *            must match the current response id of the conversation.
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap respondAndNavigate(BioRef conversationBioRef, String toNode,
			HashMap questionAnswers, int responseId) throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();
		try {
			asuSess = OperationalDataMgr.resumeConversation(
					conversationBioRef, serviceContext.getAppName());
			asuSess.setAppName(serviceContext.getAppName());
			boolean processedEvents = true;
			// Answers are processed, and the response id checked, only when the chain saves state.
			// Otherwise the submitted answers and responseId are not used and navigation goes
			// ahead directly.
			if (asuSess.getCurrentChain().savestate_enabled) {
				processedEvents = processRequestAndFireHandlers(asuSess, questionAnswers,
						contentOutput, responseId);
			}
			// When validation fails, navigation is skipped and the re-rendered current node is
			// returned instead.
			if (processedEvents) {
				// The target is looked up by name among the nodes of the current chain, then
				// entered through node entry rather than transition evaluation.
				Node nodeNavTarget = (Node) (asuSess.getCurrentChain().asu_nodes_nf
					.get(toNode));
				asuSess.setCurrentNode(nodeNavTarget);
				ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_NODE_ENTRY,
					contentOutput);
			}
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));

			OperationalDataMgr.updateConversationBio(asuSess);
			asuSess.updateRelatedBioWithReturnValues();
			if (asuSess.isParked() == 1) {
				contentOutput.put("terminate", "");
				contentOutput.put("page", DialogUtil.getLocalizedText(
								asuSess.getAgentLocale(), "EDialogsSessionParked"));
			}
		} catch (EpiDialogException ede) {
			_log.error(ede);
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_NAVIGATE_TO_NODE",
					"Free form navigation to node {0} on Dialog Conversation {1} failed",
					0L, ex, new Object[] { toNode, asuSess != null ? asuSess.getID() : null });
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}
		return contentOutput;
	}

	/**
	 * 
	 * Given a ConversationBioRef and the node to branch to, its corresponding
	 * conversation data is retrieved and then the conversation resumed at the
	 * branchTo node.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @param toNode
	 *            Node name where conversation's execution will begin.
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap navigate(BioRef conversationBioRef, String toNode)
			throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();
		try {
			asuSess = OperationalDataMgr.resumeConversation(
					conversationBioRef, serviceContext.getAppName());
			asuSess.setAppName(serviceContext.getAppName());
			// Unlike respondAndNavigate, no response-id check is made and no handler runs for the
			// node being left.
			Node nodeNavTarget = (Node) (asuSess.getCurrentChain().asu_nodes_nf
					.get(toNode));
			asuSess.setCurrentNode(nodeNavTarget);
			ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_NODE_ENTRY, contentOutput);
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));

			OperationalDataMgr.updateConversationBio(asuSess);
			asuSess.updateRelatedBioWithReturnValues();
			if (asuSess.isParked() == 1) {
				contentOutput.put("terminate", "");
				contentOutput.put("page", DialogUtil.getLocalizedText(
								asuSess.getAgentLocale(), "EDialogsSessionParked"));
			}
		} catch (EpiDialogException ede) {
			_log.error(ede);
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			// Log Exception to .log/console
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_NAVIGATE_TO_NODE",
					"Free form navigation to node {0} on Dialog Conversation {1} failed",
					0L, ex, new Object[] { toNode, asuSess != null ? asuSess.getID() : null });
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}
		return contentOutput;
	}

	/**
	 * Returns the conversation to the previous content node.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @param questionAnswers
	 *            key value pairs of question names and the corresponding answer
	 *            values.
	 * @param responseId
	 *            must match the current response id of the conversation.
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap back(BioRef conversationBioRef, HashMap questionAnswers,
			int responseId) throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();
		try {
			asuSess = OperationalDataMgr.resumeConversation(
					conversationBioRef, serviceContext.getAppName());
			asuSess.setAppName(serviceContext.getAppName());
			// The back-button setting is read from the chain of frame 0. That chain may differ
			// from getCurrentChain(), which decides state saving below.
			Chain mainChain = ((ChainManager) Metadata.getInstance(serviceContext.getAppName())
					.getManager("ChainManager")).getChain(asuSess.getFrame(0).chainVAK);
			if (!mainChain.backbutton_enabled) {
				throw new EpiDialogException(
						"EXP_DIALOGS_CANNOT_NAVIGATE_BACK",
						"Traversal to previous node not enabled for Dialog {0}",
						new Object[] { mainChain.asu_chain_name });
			}

			boolean processedEvents = true;
			if (asuSess.getCurrentChain().savestate_enabled) {
				processedEvents = processRequestAndFireHandlers(asuSess, questionAnswers,
						contentOutput, responseId);
			}
			if (processedEvents) {
				// The session rolls back to the previous content node, which is then entered again
				// through node entry.
				asuSess.rollbackToPreviousContentNode();
				ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_NODE_ENTRY,
						contentOutput);
			}
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));

			OperationalDataMgr.updateConversationBio(asuSess);
			asuSess.updateRelatedBioWithReturnValues();
		} catch (EpiDialogException ede) {
			_log.error(ede);
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_NAVIGATE_BACK_FAILED",
					"Traversal to previous node failed for Dialog Conversation {0}",
					0L, ex, new Object[] { asuSess != null ? asuSess.getID() : null });
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}
		return contentOutput;
	}

	/**
	 * Starting point for conversation. Sets up all pre-programmed as well as
	 * user data into the asuSession
	 * 
	 * @param dialogName
	 *            Dialog name must be specified
	 * @param deplDomain
	 *            Deployment Domain name
	 * @param agentId
	 *            Agent Id
	 * @param customerId
	 *            Customer Id
	 * @param agentLocale
	 *            Optional. Agent locale.
	 * @param inputParams
	 *            Represent all chain input parameters
	 * @param dialogRelatedBioRef
	 *            Bio related to this Dialog invocation
	 * @return the rendered content, including the ConversationBioRef
	 * @exception EpiDialogException
	 */
	public HashMap start(String dialogName, String deplDomain, String agentId,
			String customerId, String agentLocale, HashMap inputParams,
			BioRef dialogRelatedBioRef) throws EpiDialogException {
		String chainName = dialogName;
		String deploymentDomain = deplDomain;
		// retry doubles as a success flag. It stays false until every setup step has passed. The
		// finally block then either closes the conversation without saving or runs the save loop.
		boolean retry = false;
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();

		try {
			// Get user name from ServiceContext
			String userName = serviceContext.getUserName();

			// Only a null name is rejected here. An unknown name fails at the chain lookup below.
			if (chainName == null) {
				throw new EpiDialogException("EXP_DIALOGS_NO_DIALOG_NAME",
						"Dialog name missing");
			}

			// A missing domain falls back to the user's preference. If both are missing, the call
			// fails.
			if (deploymentDomain == null) {
				// try to use the user's default deployment domain
				deploymentDomain = DialogUtil.getUserPreference(serviceContext
						.getUserName(), "ref-code-Dialog-Depl-Domain");
				if (deploymentDomain == null) {
					throw new EpiDialogException(
							"EXP_DIALOGS_NO_DEPL_DOMAIN_NAME",
							"Deployment Domain name missing");
				}
			}

			// Get locale for Dialog from the input, if not specified use user
			// default and finally the global default locale
			String locale = null;
			// Locale precedence is the argument first, then the user's locale, then the global
			// default ASUGlobal.loc.
			if (agentLocale == null) {
				locale = DialogUtil.getUserLocale(serviceContext.getUserName());
				if (locale == null)
					locale = ASUGlobal.loc.toString();
			} else {
				locale = agentLocale;
			}

			// 0. Set up metadata, ASU Session, and Session Conversation Data
			String appName = serviceContext.getAppName();

			// Get chain metadata
			ChainManager cm = (ChainManager) (Metadata.getInstance(appName))
					.getManager("ChainManager");
			Chain chain = cm.getChain(chainName, deploymentDomain);

			if (chain == null)
				throw new EpiDialogException("EXP_DIALOGS_NO_DIALOG_DEFINITION",
						"Dialog definition not found  with name {0} and deployment domain {1}",
						new Object[] { dialogName, deploymentDomain });

			// Check whether this dialog is enabled for anonymous user
			if (EpnyServiceManagerServer.getInstance().isAnonymousUser(serviceContext.getUserContext())
					&& !(chain.anonymous_user_enabled))
				throw new EpiDialogException(
						"EXP_DIALOGS_NO_EXEC_PRIVILEGE",
						"User is not authorized to execute Dialog {0} for Deployment Domain {1}",
						new Object[] { dialogName, deplDomain });

			// The session is created only after the name, domain, definition and anonymous-user
			// checks have passed. On those failures asuSess is still null and closeConversation
			// does nothing.
			asuSess = new ASUSession(chain.vak, agentId, customerId, locale,
					userName);
			asuSess.setStartTime(Calendar.getInstance());
			asuSess.setAppName(appName);

			// Set up Conversation Bio i.e. Dialog state synonymous with user
			// conversation
			OperationalDataMgr.createConversationBio(asuSess, appName);

			// 1. Get required objects/business data
			if (chain.rel_bio_class_type != null) {
				// A chain that names a related bio type requires a related bio whose type name
				// matches it exactly. A related bio passed to a chain without such a type is still
				// attached below.
				if (dialogRelatedBioRef == null) {
					throw new EpiDialogException("EXP_DIALOGS_NO_REALTED_BIO",
							"Dialog {0} requires an Application Object for execution of type {1}",
							new Object[] { dialogName,
									chain.rel_bio_class_type });
				} else if (!chain.rel_bio_class_type
						.equals(dialogRelatedBioRef.getBioTypeName())) {
					throw new EpiDialogException(
							"EXP_DIALOGS_REALTED_BIO_TYPE_MISMATCH",
							"Mismatch in Application Object types. Dialog {0} requires an Application Object for execution of type {1}",
							new Object[] { dialogName,
									chain.rel_bio_class_type });
				}
			}

			// The related bio is loaded through the conversation bio's unit of work, which is why
			// createConversationBio has to run first.
			if (dialogRelatedBioRef != null) {
				Bio relBio = OperationalDataMgr.getRelatedBio(asuSess.getBio()
								.getUnitOfWork(), dialogRelatedBioRef
								.getBioRefString(), appName);
				asuSess.setRelatedBio(relBio);
				asuSess.setFrameRelatedBio(dialogRelatedBioRef
						.getBioRefString());
			}

			if (chain.asu_chain_params != null) {
				Iterator it = chain.asu_chain_params.iterator();
				while (it.hasNext()) {
					ChainParam cp = (ChainParam) (it.next());
					String paramValue = null;
					// A parameter without a bio attribute must be present and non-null in
					// inputParams. A null inputParams map then throws NullPointerException, which
					// is wrapped as EXP_DIALOGS_CANNOT_INVOKE_DIALOG.
					if (cp.asu_chain_bio_attr_name == null) {
						// get it from input param
						paramValue = (String) (inputParams
								.get(cp.asu_chain_param_name));
						if (paramValue == null) {
							throw new EpiDialogException(
											"EXP_DIALOGS_PARAM_MISSING",
											"Parameter {0} must be specified in order to start Dialog {1}",
											new Object[] {
													cp.asu_chain_param_name,
													dialogName });
						}
					} else {
						// get it from related bio
						paramValue = asuSess.getRelatedBio().getString(
								cp.asu_chain_bio_attr_name);
					}
					// An EpiDataException from reading the related bio is reported as
					// EXP_DIALOGS_CANNOT_GET_INPUT_PARAM.
					asuSess.putChainParam(cp.asu_chain_param_name, paramValue);
				}
			}

			// 2. Execute the Initialize chain handler
			if (chain.asu_chain_handlers_nf != null) {
				// Initialize runs after all parameters are stored, so it can read them, and before
				// the first node is entered.
				ChainHandler handler = (ChainHandler) (chain.asu_chain_handlers_nf
						.get("Initialize"));
				if (handler != null) {
					JSRuntime.execute(handler, chain.vak.getName(), asuSess);
				}
			}

			// 3. Get entry point do processing based on entry point Type
			ChainEntrypoint entry = (ChainEntrypoint) (chain.asu_chain_entrypoints
					.get(0));
			// Only the first entry point of the chain is used.
			asuSess.setCurrentNode(entry.asu_node_key);
			ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_NODE_ENTRY, contentOutput);

			// Log session start event
			OperationalDataMgr.logSessionStart(asuSess, appName);
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));

			// The conversation record is created after the first node has executed and navigation
			// has been rendered.
			OperationalDataMgr.createConversation(asuSess, appName);
			asuSess.updateRelatedBioWithReturnValues();
			// Callers pass this string back as the conversation reference to response, navigate,
			// back, park and unpark.
			contentOutput.put("ConversationBioRef", asuSess.getBio()
					.getBioRef().getBioRefString());
			// work went ok! Let's commit its state
			retry = true;
		} catch (EpiDialogException ede) {
			// Log EpiDialogException
			_log.error(ede);
			throw ede;
		} catch (EpiDataException ede) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_GET_INPUT_PARAM",
					"Unable to retrieve parameter for Dialog from Application Object",
					ede);
			_log.error(ee);
			throw ee;
		} catch (Exception ex) {
			// Log Exception to .log/console
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_INVOKE_DIALOG",
					"Dialog invocation failed", ex);
			_log.error(ee);
			throw ee;
		} finally {
			// This runs on the failure paths too, after the catch blocks have logged, and before
			// their exception reaches the caller. An exception thrown by the save loop here
			// replaces the normal return.
			if (!retry)
				closeConversation(asuSess);
			// Save the conversation
			while (retry) {
				try {
					asuSess.getBio().getUnitOfWork().save();
					retry = false;
				} catch (OptimisticLockFailureException olfe) {
					// Optimistic lock failure: log it, stop retrying and report it
					retry = false;
					EpiDialogException uowe = new EpiDialogException(
							"EXP_DIALOGS_OPT_LOCK_FAILURE",
							"Could not save Dialog Conversation due to lock failure", 0L);
					_log.error(uowe);
					throw uowe;
				} catch (UnitOfWorkException uowe) {
					retry = false;
					EpiDialogException ede_uowe = new EpiDialogException(
							"EXP_DIALOGS_UOW_SAVE_FAILURE",
							"Could not save Dialog Conversation {0}", 0L, uowe,
							new Object[] { asuSess.getID() });
					_log.error(ede_uowe);
					throw ede_uowe;
				} finally {
					try {
						asuSess.getBio().getUnitOfWork().close();
						if (asuSess.getBioService() != null)
							asuSess.getBioService().cleanup();
					} catch (Exception ex) {
						/* Ignore */
					}
				}
			}
		}
		return contentOutput;
	}

	/**
	 * Parks the conversation.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap park(BioRef conversationBioRef) throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();
		try {
			// The parking-enabled check runs after parkConversation. When it fails, the unit of
			// work is closed without the save below.
			asuSess = OperationalDataMgr.parkConversation(
					conversationBioRef, serviceContext.getAppName());
			if (!asuSess.getCurrentChain().parking_enabled) {
				throw new EpiDialogException(
						"EXP_DIALOGS_CANNOT_PARK",
						"Parking is not enabled for Dialog {0}",
						new Object[] { asuSess.getCurrentChain().asu_chain_name });
			}
			contentOutput.put("page", DialogUtil.getLocalizedText(asuSess
					.getAgentLocale(), "EDialogsSessionParked"));
			contentOutput.put("terminate", "");
			// Navigation is still rendered for a parked, incomplete conversation when its chain
			// enables it.
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));
		} catch (EpiDialogException ede) {
			_log.error(ede);
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_PARK_FAILED",
					"Could not park Dialog Conversation {0}", 0L, ex,
					new Object[] { asuSess != null ? asuSess.getID() : null });
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}
		return contentOutput;
	}

	/**
	 * 
	 * Given a conversationBioRef, check whether unpark is valid. If it is, then
	 * unpark the conversation and either continue from a Park action node or
	 * render the current node again.
	 * If it is not valid, throw an exception.
	 * 
	 * @param conversationBioRef
	 *            Bio Reference to the conversation
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap unpark(BioRef conversationBioRef) throws EpiDialogException {
		ASUSession asuSess = null;
		HashMap contentOutput = new HashMap();
		
		try {
			String appName = serviceContext.getAppName();
			asuSess = OperationalDataMgr.resumeConversation(conversationBioRef, appName);
			asuSess.setAppName(appName);
			
			String dialogName = asuSess.getCurrentChain().vak.getName();
			String deplDomain = asuSess.getCurrentChain().vak.getDeploymentDomain();
			
			// The chain is looked up again by name and deployment domain for the anonymous check.
			// If no definition is found, anonymous callers are refused.
			ChainManager cm = (ChainManager) (Metadata.getInstance(appName)).getManager("ChainManager");
			Chain chain = cm.getChain(dialogName, deplDomain);
			
			// check whether this dialog is enabled for anonymous user 
			if (EpnyServiceManagerServer.getInstance().isAnonymousUser(serviceContext.getUserContext())
					&& (chain == null || !chain.anonymous_user_enabled)) 
				throw new EpiDialogException("EXP_DIALOGS_NO_EXEC_PRIVILEGE",
                        "User is not authorized to execute Dialog {0} for Deployment Domain {1}",
                        new Object[] { dialogName, deplDomain });			

			// Check that conversation has not completed
			if (asuSess.isComplete() == 1)
				throw new EpiDialogException(
						"EXP_DIALOGS_CANNOT_UNPARK_COMPL_CONVERSATION",
						"Cannot unpark Dialog Conversation {0} that has been completed",
						new Object[] { conversationBioRef.getKeyString() });

			// The parked flag must be set before the conversation can be unparked.
			if (asuSess.isParked() == 0)
				throw new EpiDialogException(
						"EXP_DIALOGS_CANNOT_UNPARK_UNPARKED_CONVERSATION",
						"Cannot unpark Dialog Conversation {0} that is not parked",
						new Object[] { conversationBioRef.getKeyString() });

			// Unpark attempt succeeded
			asuSess.setIsParked(0);
			// The flags are written to the bio directly. The re-render path below never calls
			// updateConversationBio.
			asuSess.getBio().set("is_parked", new Integer(0));
			asuSess.setUserId(serviceContext.getUserName());
			// The conversation is reassigned to the user who unparks it.
			asuSess.getBio().set("user_id", serviceContext.getUserName());
			boolean processedEvents = true;
			// At a Park action node, transitions are evaluated to continue past it. At any other
			// node, the node is rendered again, with its saved answers when the chain saves state.
			if (asuSess.getCurrentNode().asu_node_type_name.equals("Action")
					&& asuSess.getCurrentNode().asu_action_key.asu_action_type_name
							.equals("Park")) {
				// this is a park node so let's run the Response action handler
				ChainStateMachine.execute(asuSess, ChainStateMachine.EXEC_STATE_EVAL_TRANSITIONS,
						contentOutput);
				OperationalDataMgr.updateConversationBio(asuSess);
				asuSess.updateRelatedBioWithReturnValues();
			} else {
				if (asuSess.getCurrentChain().savestate_enabled) {
					HashMap nodeAnswers = asuSess.getAnswers();
					if (nodeAnswers == null)
						new NodeRenderer(asuSess).render(contentOutput);
					else {
						// we should render the passed in node with answers
						// we should be able to do this since the asu session
						// would have the answers keyed in
						new NodeRenderer(asuSess, nodeAnswers)
								.render(contentOutput);
					}
				} else {
					new NodeRenderer(asuSess).render(contentOutput);
				}
			}
			
			// Stored so that the id check of the next response call matches the bio.
			asuSess.getBio().set("response_id", new Integer(asuSess.currentResponseID()));
			if (asuSess.isComplete() == 0
					&& asuSess.getCurrentChain().navigation_enabled)
				contentOutput.put("navigation",
						NavigationRenderer.render(asuSess));
			contentOutput.put("ConversationBioRef", asuSess.getBio()
					.getBioRef().getBioRefString());
		} catch (EpiDialogException ede) {
			_log.error(ede);
			closeConversation(asuSess);
			throw ede;
		} catch (Exception ex) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_UNPARK",
					"Unpark of Dialog Conversation {0} failed", 0L, ex,
					new Object[] { asuSess != null ? asuSess.getID() : null });
			_log.error(ee);
			closeConversation(asuSess);
			throw ee;
		}

		// Save the conversation
		boolean retry = true;
		while (retry) {
			try {
				asuSess.getBio().getUnitOfWork().save();
				retry = false;
			} catch (OptimisticLockFailureException olfe) {
				// Optimistic lock failure: log it, stop retrying and report it
				retry = false;
				EpiDialogException uowe = new EpiDialogException(
						"EXP_DIALOGS_OPT_LOCK_FAILURE",
						"Could not save Dialog Conversation due to lock failure", 0L);
				_log.error(uowe);
				throw uowe;
			} catch (UnitOfWorkException uowe) {
				retry = false;
				EpiDialogException ede_uowe = new EpiDialogException(
						"EXP_DIALOGS_UOW_SAVE_FAILURE",
						"Could not save Dialog Conversation {0}", 0L, uowe,
						new Object[] { asuSess.getID() });
				_log.error(ede_uowe);
				throw ede_uowe;
			} finally {
				try {
					asuSess.getBio().getUnitOfWork().close();
					if (asuSess.getBioService() != null)
						asuSess.getBioService().cleanup();
				} catch (Exception ex) {
					/* Ignore */
				}
			}
		}

		return contentOutput;
	}

	/**
	 * Lists the parked conversations as XML records.
	 * 
	 * @param customerId
	 * @param agentId
	 * @return HashMap
	 * @exception EpiDialogException
	 */
	public HashMap listParkedDialogs(String customerId, String agentId)
			throws EpiDialogException {
		BioCollection conversations = null;
		HashMap contentOutput = new HashMap();
		StringBuffer sb = new StringBuffer();
		try {
			conversations = OperationalDataMgr.getParkedConversations(
					customerId, agentId, serviceContext.getAppName());

			// A null collection gives an empty page. An empty collection gives
			// "<records></records>".
			if (conversations != null)
				sb.append("<records>");

			for (int convIdx = 0; conversations != null && convIdx < conversations.size(); convIdx++) {
				sb.append("<record>");

				Bio conv = conversations.elementAt(convIdx);

				String dialogName = null;
				String custId = conv.getString("customer_id");
				String aId = conv.getString("agent_id");
				String agentLocale = conv.getString("locale");
				BioCollection frames = (BioCollection) ((conv
						.get("asuop_conv_stack_frames")));
				if (frames != null && frames.size() > 0) {
					for (int idx = 0; idx < frames.size(); idx++) {
						Bio frame = frames.elementAt(idx);
						// The frame with stack_order 0 names the dialog. When there is no such
						// frame, dialogName stays null.
						if (((Integer) frame.get("stack_order")).intValue() == 0) {
							// Top of stack => current dialog
							dialogName = frame.getString("chain_name");
							break;
						}
					}
				}
				sb
						.append("<DialogName>" + escapeXml(dialogName)
								+ "</DialogName>");
				sb.append("<CustomerId>" + escapeXml(custId) + "</CustomerId>");
				sb.append("<AgentId>" + escapeXml(aId) + "</AgentId>");
				sb.append("<Locale>" + escapeXml(agentLocale) + "</Locale>");
				// The park time is the Date.toString form in the JVM's default time zone, and it
				// is not escaped.
				sb
						.append("<ParkedTime>"
								+ ((Calendar) conv.get("park_time")).getTime()
										.toString() + "</ParkedTime>");
				sb.append("<ParkedSessionKey>"
						+ escapeXml(conv.getBioRef().getBioRefString())
						+ "</ParkedSessionKey>");
				sb.append("</record>");
			}
			if (conversations != null) {
				sb.append("</records>");
			}
			contentOutput.put("page", sb.toString());
		} catch (EpiDialogException ede) {
			_log.error(ede);
			throw ede;
		} catch (Exception ex) {
			EpiDialogException ee = new EpiDialogException(
					"EXP_DIALOGS_CANNOT_LIST_PARKED_DIALOGS",
					"List Parked Dialogs failed", ex);
			_log.error(ee);
			throw ee;
		}
		return contentOutput;
	}

	/**
	 * Closes the unit of work and cleans up the bio service of a conversation
	 * whose step failed before its save.
	 */
	private static void closeConversation(ASUSession asuSess) {
		// asuSess is null when resuming failed, and its bio can be null when start failed before
		// createConversationBio. Errors are swallowed so the exception that led here is the one
		// that propagates.
		if (asuSess == null)
			return;
		try {
			if (asuSess.getBio() != null)
				asuSess.getBio().getUnitOfWork().close();
			if (asuSess.getBioService() != null)
				asuSess.getBioService().cleanup();
		} catch (Exception ex) {
			/* Ignore */
		}
	}

	/**
	 * Replaces the five XML special characters with entities and returns null for null. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	public void setServiceContext(EpnyServiceContext ctx) {
		serviceContext = ctx;
	}

	/**
	 * Returns true as soon as any mapped role grants the permission. SSO roles with no mapped user
	 * role are skipped. No roles, or a null array, give false.
	 */
	public boolean isUserAuthorized(EpnyServiceContext ctx, GUID dialogGUID,
			String permission) {
		String appName = ctx.getAppName();
		Metadata dialogMetaData = Metadata.getInstance(appName);
		String[] allSSORoles = ctx.getAllRolesForCurrentUser();
		UserRole userRole = null;
		if (allSSORoles != null) {
			for (int roleItr = 0; roleItr < allSSORoles.length; roleItr++) {
				userRole = dialogMetaData
						.getUserRoleForSSORole(allSSORoles[roleItr]);
				if (userRole != null) {
					if (userRole.hasPermission(dialogGUID, permission))
						return true;
				}
			}
		}
		return false;
	}

	public void startup() throws EpiException {

		// Configuration must be applied before ASUGlobal.init runs below.
		EpnyServiceConfig serviceConfig = serviceContext.getConfigHandle();

		// 1. Process configuration
		// check if parking has been disabled
		if (serviceConfig.getBooleanProperty("Parking") == false) {
			ASUGlobal.setParkingEnabled(false);
		}

		// check if conversation logging has been disabled
		if (serviceConfig.getBooleanProperty("ConversationLogging") == false) {
			ASUGlobal.setLoggingEnabled(false);
		}

		// check if there are any startup JavaScript files
		String jsFiles = serviceConfig
				.getStringProperty("StartupJavaScriptFiles");
		ASUGlobal.setJavaScriptFiles(jsFiles);

		if (serviceConfig.getBooleanProperty("UseRPService") == true) {
			ASUGlobal.setRPServiceEnabled(true);
		}

		// using an entry page for the default agent portlet?
		String entryPage = null;
		if ((entryPage = serviceConfig.getStringProperty("EntryPage")) != null) {
			ASUGlobal.setAsuEntryPage(entryPage);
		}

		String localeString = null;
		localeString = serviceConfig.getStringProperty("Locale");
		// An absent Locale property defaults to en_US.
		if (localeString == null)
			localeString = "en_US";

		Locale locale = DialogUtil.localeFromString(localeString);

		// A locale string that can't be parsed fails startup without initializing the execution
		// environment.
		if (locale != null) {
			ASUGlobal.setLocale(locale);

			// using RPFramework services: register the RP service info name
			// configured for each locale
			if (ASUGlobal.getRPServiceEnabled() == true) {
				EpnyServiceConfig rpServiceConfig = (EpnyServiceConfig) serviceConfig
						.getNestedConfig("UseRPService");

				if (rpServiceConfig != null) {
					EpnyServiceConfig[] rpsConfigElements = rpServiceConfig
							.getNestedConfigs("RPIServiceInfo");

					if (rpsConfigElements != null) {
						for (int i = 0; i < rpsConfigElements.length; i++) {
							EpnyServiceConfig cfgElement = rpsConfigElements[i];
							String loc = cfgElement.getStringProperty("Locale");
							String infoName = cfgElement
									.getStringProperty("RPIServiceInfoName");
							// An RP entry missing either its locale or its info name is skipped
							// without error.
							if (loc != null && infoName != null) {
								ASUGlobal.addRPServiceName(DialogUtil
										.localeFromString(loc), infoName);
							}
						}
					}
				}
			}

			// 2. Initialize Dialog execution environment
			try {
				// Runs only after the locale and RP service names have been registered.
				ASUGlobal.init();
			} catch (Exception ex) {
				throw new EpiException("EXP_DIALOGS_STARTUP_FAILED",
						"Startup of Dialog Service failed", ex);
			}
		} else {
			// default locale not specified
			EpiDialogException ede = new EpiDialogException(
					"EXP_DIALOGS_DEFAULT_LOCALE_NOT_SPECIFIED",
					"Unspecified locale. Default locale does not exist");
			_log.error(ede);
			throw ede;
		}
	}

	public void init() throws EpiException {
	}

	public void cleanup() {
	}

	private static ILoggerCategory _log = LoggerFactory
			.getInstance(DialogServiceBean.class);

	/**
	 * The three session maps are placed into the result as returned by the session, not copied
	 * here.
	 */
	public HashMap getDialogState(ASUSession asuSess) {
		HashMap result = new HashMap();
		
		HashMap dVars = asuSess.getSessVars();
		HashMap dParams = asuSess.getChainParams();
		HashMap nVars = asuSess.getNodeVars();
		
		// return values of the current chain; not all of them may be
		// populated yet
		HashMap retVals = new HashMap();
		Iterator itr = asuSess.getCurrentChain().asu_chain_retvals.iterator();
		while (itr.hasNext()) {
			String retValName = ((ChainRetval) itr.next()).asu_chain_retval_name;
			// A return value that hasn't been set yet is reported as whatever getReturnValue gives
			// for it.
			String retValValue = asuSess.getReturnValue(retValName);
			retVals.put(retValName, retValValue);
		}
		result.put("ReturnValues", retVals);		
		result.put("DialogParams", dParams);
		result.put("DialogVariables", dVars);
		result.put("NodeVariables", nVars);
		return result;
	}
}
