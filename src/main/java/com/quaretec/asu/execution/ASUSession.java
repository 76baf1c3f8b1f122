package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.AnswerChoice;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.metadata.ChainRetval;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeVar;
import com.quaretec.asu.metadata.Question;
import com.quaretec.asu.metadata.SessionVar;
import com.quaretec.asu.metadata.VersionedAltKey;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.ArrayListStack;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.data.beans.BioService;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.dbl.DBLASUSession;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class ASUSession implements DBLASUSession, IDialogConstants {

	protected String id=null;
	
	/**
	 * A stack of StackFrame objects representing the frames for each chain in
	 * the current chain call hierarchy.  The hierarchy might be only one
	 * chain deep if the chain that the user began with is not calling others.
	 * As chains are entered, new frames are pushed onto the stack; when chains
	 * are exited, frames are popped off the stack.
	 */
	protected ArrayListStack _frames = new ArrayListStack();

	protected HashMap undoLogFrames = new HashMap();

	public ArrayList ulRemoved = new ArrayList();

	public ArrayList ulFrameRemoved = new ArrayList();

	/**
	 * A stack of UndoLogEntry objects used for tracking the history of state
	 * for the purposes of the 'Back' button.  As an example, the value of
	 * elements of an UndoLogEntry on the stack might look like this:
	 * <UL>
	 *   <LI>Contains:  ucLogEntry("flower::56","flowerInput")</LI>
	 *   <LI>Contains:  fLogEntry("flower::56")</LI>
	 *   <LI>Contains:  fLogEntry("version")</LI>
	 * </UL>
	 */
	protected ArrayListStack _undoLog = new ArrayListStack();

	/**
	 * A Map containing the answers given in the current Node.  The Values of
	 * the Map are the answer Strings.  The Keys are Strings.
	 * <P>
	 * The key can be composed of different elements depending on what kind of
	 * User Communication applet is saving the Message.
	 * <P>
	 * If the Message Question applet or User Validation applet is saving the
	 * Message, then the Key will just be the variable NAME of the Question.  For
	 * example, the Key might be &quot;favoriteColor&quot;.
	 * <P>
	 * If the Question Router applet is sending the Message, then in addition to
	 * the variable NAME of the Question, the Key will also contain the variable
	 * NAME of the Question Router Applet; the two elements will be separated by
	 * a &quot;::&quot;.  For example, the Key might be:
	 * &quot;whatSongs::sales_pick_a_plan&quot;.  Notice that the second through
	 * last elements are the same as the Key for a Message Question Applet.
	 * <P>
	 * If the Display When Contains applet is sending the Message, then in
	 * addition to the Key that is used for the Question Router applet, the Key
	 * will also contain the variable NAME of the Display Contains Applet.  In
	 * this case, the two elements will be separated by an exclamation point
	 * (&quot;!&quot;).  For example, the Key might be:
	 * &quot;whatSongs::sales_pick_a_plan!showSongInfo&quot;.  Notice that the second
	 * through last elements are the same as the Key for a Question Router
	 * Applet.
	 */
	protected transient HashMap _mapAnswers;

	/**
	 * The ID of the particular Customer.  For example, the ID might be
	 * &quot;r3852&quot;.
	 */
	protected String _customerID;

	/**
	 * The ID of the particular Agent.  For example, the ID might be
	 * &quot;r3852&quot;.
	 */
	protected String _agentID;

	/**
	 * The Locale of the Agent.
	 */
	protected Locale _agentLocale;

	/**
	 * The name of the current node.
	 */
	protected String _currentNodeName;

	protected String _logSessionKey;

	protected int _responseID;

	protected Calendar _nodeEntryTime;

	protected Calendar parkedTime;

	protected int _isComplete;

	protected int _isParked;

	protected String _loggingLevel;

	protected HashMap _mapQuestionToConversation;

	protected HashMap dialogs;

	protected Bio sessionBio = null;
	protected Bio relatedBio = null;

	protected Calendar startTime;
	protected Calendar completedTime;

	protected String userId;

	protected String channel;
	private String appName;
	private String startPage;

	/* DBL */
	private HashMap dblNodeVars;
	private HashMap dblSessionVars;
	private HashMap dblChainParams;
	private HashMap dblAnswers;
	private HashMap dblAnswerChoices;
	
	private BioService bioService = null;
	
	/**
	 * Default Constructor.
	 */
	public ASUSession() {
		_isComplete = 0;
		dialogs = new HashMap();
		_mapQuestionToConversation = new HashMap();
	}

	public ASUSession(VersionedAltKey chainVAK, String agentID,
			String customerID, String agentLocale, String userid) {
		// The starting chain's frame has no return node, because it has no caller to return to.
		_frames.push(new StackFrame(chainVAK, null));

		_customerID = customerID;
		_agentID = agentID;
		_responseID = 0; // 0 is first, -1 is done, else incrementing value
		_isComplete = 0; // boolean
		_isParked = 0;
		_agentLocale = DialogUtil.localeFromString(agentLocale);
		userId = userid;
		_mapQuestionToConversation = new HashMap();
		// The chain's configured log level applies only when logging is enabled globally.
		// Otherwise it is forced to None.
		if (!ASUGlobal.getLoggingEnabled()) {
			_loggingLevel = "None";
		} else {
			_loggingLevel = getCurrentChain().asu_db_log_level_name;
		}

		// Only savestate chains get a Dialog, keyed by the chain name.
		if (getCurrentChain().savestate_enabled) {
			dialogs = new HashMap();

			Dialog dialog = new Dialog();
			dialog.chainName = chainVAK.getName();
			dialog.deploymentDomain = chainVAK.getDeploymentDomain();
			dialog.vak = chainVAK;

			addDialog(dialog);
		}
	}

	public BioService getBioService() {
		return bioService;
	}

	public void setBioService(BioService bs) {
		this.bioService = bs;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String id) {
		userId = id;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar stTime) {
		startTime = stTime;
	}

	public Calendar getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(Calendar complTime) {
		completedTime = complTime;
	}

	/**
	 * Gets the ID of the particular Agent.
	 * 
	 * @return the ID of the particular Agent.
	 */
	public String getAgentID() {
		return _agentID;
	}

	public void setAgentID(String id) {
		_agentID = id;
	}

	/**
	 * Gets the ID of the particular Customer.
	 * 
	 * @return the ID of the particular Customer.
	 */
	public String getCustomerID() {
		return _customerID;
	}

	public void setCustomerID(String id) {
		_customerID = id;
	}

	/**
	 * Gets the Locale of the Agent.
	 * 
	 * @return the Locale of the Agent.
	 */
	public Locale getAgentLocale() {
		return _agentLocale;
	}

	public String getAgentLocaleAsString() {
		return _agentLocale.toString();
	}

	public void setAgentLocale(String locale) {
		_agentLocale = DialogUtil.localeFromString(locale);
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String chnl) {
		channel = chnl;
	}

	public void setParkedTime(Calendar ts) {
		parkedTime = ts;
	}

	public Calendar getParkedTime() {
		return parkedTime;
	}

	public void setID(String _id) {
		id = _id;
	}

	public String getID() {
		return id;
	}

	public String getStartPage() {
		return startPage;
	}

	public void setStartPage(String stPage) {
		startPage = stPage;
	}

	public Bio getBio() {
		return sessionBio;
	}

	public void setBio(Bio bio) {
		sessionBio = bio;
	}

	public Bio getRelatedBio() {
		return relatedBio;
	}

	public void setFrameRelatedBio(String bioref) {
		((StackFrame) _frames.peek()).relatedBioRefString = bioref;
	}

	public void setRelatedBio(Bio relBio) {
		relatedBio = relBio;
	}

	public void addDialog(Dialog dialog) {
		if (dialogs == null) {
			dialogs = new HashMap();
		}

		dialogs.put(dialog.chainName, dialog);
	}

	public HashMap getDialogs() {
		if (dialogs == null) {
			dialogs = new HashMap();
		}

		return dialogs;
	}

	/**
	 * Sets the Logging Level for the Application.
	 * 
	 * @param ll
	 *            String representing the Logging Level for the Application.
	 */
	public void setLoggingLevel(String ll) {
		_loggingLevel = ll;
	}

	/**
	 * Gets the Session Key for the Logging Subsystem for the current Session.
	 * 
	 * @return the Session Key for the Logging Subsystem
	 */
	public String getLogSessionKey() {
		return _logSessionKey;
	}

	public void setLogSessionKey(String logSessionKey) {
		_logSessionKey = logSessionKey;
	}

	/**
	 * Gets the time that the user entered the current Node.
	 * 
	 * @return the time that the user entered the current Node.
	 */
	public Calendar getNodeEntryTime() {
		return _nodeEntryTime;
	}

	/**
	 * Sets the time that the user entered the current Node.
	 * 
	 * @param nodeEntryTime
	 *            the time that the user entered the current Node.
	 */
	public void setNodeEntryTime(Calendar nodeEntryTime) {
		_nodeEntryTime = nodeEntryTime;
	}

	/**
	 * Gets identifier of current paused-at or last-responded-to state
	 * 
	 * @return the identifier of the current user interface in the conversation
	 */
	public int currentResponseID() {
		return _responseID;
	}

	/**
	 * Advances the response identifier for a new state in the conversation and
	 * returns the newly-set current value.
	 * 
	 * @return the newly set response identifier
	 */
	public int nextResponseID() {
		return ++_responseID;
	}

	/**
	 * Set the _responseID of the session. This will reflect the Response just
	 * sent.
	 */
	public void setResponseID(int rid) {
		_responseID = rid;
	}

	/**
	 * Sets the completion status for this Session
	 * 
	 * @param isComp
	 *            1 if this Session is complete
	 */
	public void setIsComplete(int isComp) {
		_isComplete = isComp;
		if (isComp == 1) {
			_isParked = 0;
			_responseID = -1;
			completedTime = Calendar.getInstance();
		}
	}

	public void setIsParked(int isPark) {
		_isParked = isPark;
	}

	public int isParked() {
		return _isParked;
	}

	public int isComplete() {
		return _isComplete;
	}

	/**
	 * This must run while the finishing chain's frame is still current, because its return values
	 * are read from there.
	 */
	public void setComplete() throws EpiException, EpiDialogException {
		_isComplete = 1;
		_isParked = 0;
		_responseID = -1;
		completedTime = Calendar.getInstance();

		updateRelatedBioWithReturnValues();
	}

	/**
	 * Copies into the related Bio only return values that are mapped to a Bio attribute and have a
	 * non-null value. A related Bio must be set when any such value exists. The chain is looked up
	 * through getAppName(), not the system property used by getCurrentChain.
	 */
	public void updateRelatedBioWithReturnValues() throws EpiException,
			EpiDialogException {
		ChainManager cm = (ChainManager) Metadata.getInstance(getAppName())
				.getManager("ChainManager");
		Chain chain = cm.getChain(getCurrentChain().vak);

		Iterator rvItr = chain.asu_chain_retvals.iterator();
		while (rvItr.hasNext()) {
			ChainRetval cr = (ChainRetval) rvItr.next();
			if (cr.asu_chain_bio_attr_name != null
					&& getReturnValue(cr.asu_chain_retval_name) != null) {
				getRelatedBio().set(cr.asu_chain_bio_attr_name,
						getReturnValue(cr.asu_chain_retval_name));
			}
		}
	}

	public HashMap getUndoLogFrames() {
		return undoLogFrames;
	}

	/**
	 * Gets the current Node for the Session.
	 * 
	 * @return the current Node for the Session.
	 */
	public Node getCurrentNode() {
		if (_currentNodeName == null)
			return null;

		return (Node) getCurrentChain().asu_nodes_nf.get(_currentNodeName);
	}

	public void setCurrentNodeName(String name) {
		_currentNodeName = name;
	}

	/**
	 * Sets the current Node for the Session.
	 * 
	 * @param asunode
	 *            the Node for the current Session.
	 */
	public void setCurrentNode(Node asunode) {
		// All normal content nodes go on undo list
		if (asunode.asu_node_type_name.equals("Content")) {
			UndoLogEntry ule = new UndoLogEntry(
					UndoLogEntry.UNDO_ENTRY_TYPE_CONTENT_NODE,
					currentFrame(), asunode.asu_node_name);
			_undoLog.push(ule);
			// undoLogFrames maps each entry id to that entry's frame snapshot. Entries are removed
			// again when a rollback pops them.
			undoLogFrames.put(ule.id, ule.getFrame());
		}

		_currentNodeName = asunode.asu_node_name;
	}

	/**
	 * The chain manager is looked up for the application named by the application.name system
	 * property.
	 */
	public Chain getCurrentChain() {
		ChainManager cm = (ChainManager) Metadata.getInstance(
				System.getProperty("application.name")).getManager(
				"ChainManager");
		return cm.getChain(currentFrame().chainVAK);
	}

	public String getDeploymentDomain() {
		return getCurrentChain().asu_deployment_domain_name;
	}

	/**
	 * For savestate chains, values are read from the Dialog of the current chain's name. Otherwise
	 * they come from the top stack frame. That Dialog must already exist, as created by the
	 * constructor or pushFrame. The same routing applies to the other variable, answer and
	 * return-value accessors below.
	 */
	public HashMap getSessVars() {
		if (getCurrentChain().savestate_enabled) {

			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.sessionVars != null) {
				return dialog.sessionVars;
			} else
				return null;
		} else
			return currentFrame().sessionVars;
	}

	public String getSessVar(String name) {
		if (getCurrentChain().savestate_enabled) {

			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.sessionVars != null) {
				return (String) dialog.sessionVars.get(name);
			} else
				return null;
		} else
			return (String) currentFrame().sessionVars.get(name);
	}

	public void putSessVar(String name, String value) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.sessionVars == null) {
				dialog.sessionVars = new HashMap();
			}

			dialog.sessionVars.put(name, value);
		} else {
			currentFrame().sessionVars.put(name, value);
		}
	}

	/**
	 * The named chain's Dialog must already exist, whatever the current chain is.
	 */
	public void putSessVar(String chainName, String name, String value) {
		Dialog dialog = (Dialog) dialogs.get(chainName);

		if (dialog.sessionVars == null) {
			dialog.sessionVars = new HashMap();
		}

		dialog.sessionVars.put(name, value);
	}

	public String getChainParam(String name) {
		return (String) currentFrame().chainParams.get(name);
	}

	public HashMap getChainParams() {
		return currentFrame().chainParams;
	}

	public void putChainParam(String name, String value) {
		currentFrame().chainParams.put(name, value);
	}

	/* DBL Code */
	public void setupDBLContext() {
		dblNodeVars = new HashMap(); // Node name is known on load
		dblSessionVars = new HashMap(); // Just require the session attr id
		dblChainParams = new HashMap(); // Chain in session and the parameter id
										// from xml
		dblAnswers = new HashMap(); // Node in chain in session and the answer
									// id from xml
		dblAnswerChoices = new HashMap(); // This is static information about
											// the choices. We can load all of
											// this

		Chain ch = getCurrentChain();
		Node curNode = getCurrentNode();
		HashMap answers = null;

		if (getCurrentChain().savestate_enabled)
			answers = getAnswers();
		else
			answers = _mapAnswers;

		if (answers != null) {

			Iterator itr = answers.keySet().iterator();
			while (itr.hasNext()) {
				String qName = (String) itr.next();
				Question q = (Question) curNode.asu_questions_nf.get(qName);
				// Answers to questions not defined on the current node are left out of the
				// snapshot.
				if (q != null)
					dblAnswers.put(q.getID(), answers.get(qName));
			}

		}

		HashMap sessVars = getSessVars();
		if (sessVars != null) {
			Iterator itr = sessVars.keySet().iterator();
			while (itr.hasNext()) {
				String varName = (String) itr.next();
				// Every stored session variable name must be defined in the chain's metadata,
				// since its definition's ID is read with no null check. The same holds for node
				// variables and chain parameters below.
				SessionVar sVar = (SessionVar) ch.asu_session_vars_nf
						.get(varName);
				dblSessionVars.put(sVar.getID(), sessVars.get(varName));
			}
		}

		HashMap localNodeVars = getNodeVars();
		if (localNodeVars != null) {
			Iterator itr = localNodeVars.keySet().iterator();
			while (itr.hasNext()) {
				String varName = (String) itr.next();
				NodeVar nVar = (NodeVar) curNode.asu_node_vars_nf.get(varName);
				dblNodeVars.put(nVar.getID(), localNodeVars.get(varName));
			}
		}

		HashMap localCPs = getChainParams();
		if (localCPs != null) {
			Iterator itr = localCPs.keySet().iterator();
			while (itr.hasNext()) {
				String cpName = (String) itr.next();
				ChainParam cParam = (ChainParam) ch.asu_chain_params_nf
						.get(cpName);
				dblChainParams.put(cParam.getID(), localCPs.get(cpName));
			}
		}

		// No values on the answer choices.
		// But we are building the first (lower)
		// level DBL facade here

		Iterator itr = curNode.asu_questions.iterator();
		while (itr.hasNext()) {
			Question q = (Question) itr.next();
			Iterator chItr = q.asu_answer_choices.iterator();
			while (chItr.hasNext()) {
				AnswerChoice ac = (AnswerChoice) chItr.next();
				dblAnswerChoices.put(ac.getID(), ac.asu_answer_choice_name);
			}
		}
	}

	/**
	 * These GUID lookups read the maps built by setupDBLContext, so that method must have run
	 * first.
	 */
	public String getNodeVar(GUID nvGUID) {
		return (String) dblNodeVars.get(nvGUID);
	}

	public String getSessVar(GUID svGUID) {
		return (String) dblSessionVars.get(svGUID);
	}

	public String getChainParam(GUID cpGUID) {
		return (String) dblChainParams.get(cpGUID);
	}

	public String getAnswer(GUID qGUID) {
		return (String) dblAnswers.get(qGUID);
	}

	public String getAnswerChoice(GUID acGUID) {
		return (String) dblAnswerChoices.get(acGUID);
	}

	public String getAnswer(String questionName) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeAnswers == null)
				return null;

			HashMap curNodeAnswers = (HashMap) dialog.nodeAnswers
					.get(getCurrentNode().asu_node_name);

			if (curNodeAnswers == null)
				return null;

			return (String) curNodeAnswers.get(questionName);
		} else
			return _mapAnswers != null ? (String) _mapAnswers
					.get(questionName) : null;
	}

	/**
	 * This assumes a savestate chain whose Dialog exists. It returns null when the current node
	 * has no answers stored yet.
	 */
	public HashMap getAnswers() {
		Dialog dialog = (Dialog) dialogs
				.get(getCurrentChain().asu_chain_name);

		HashMap nodeAnswers = (HashMap) dialog.nodeAnswers
				.get(getCurrentNode().asu_node_name);
		return nodeAnswers;
	}

	public void putAnswer(String questionName, String answer) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeAnswers == null)
				dialog.nodeAnswers = new HashMap();

			HashMap curChainNodeAnswers = (HashMap) dialog.nodeAnswers
					.get(getCurrentNode().asu_node_name);

			if (curChainNodeAnswers == null) {
				curChainNodeAnswers = new HashMap();
				dialog.nodeAnswers.put(getCurrentNode().asu_node_name,
						curChainNodeAnswers);
			}

			curChainNodeAnswers.put(questionName, answer);
		} else {
			if (_mapAnswers == null)
				_mapAnswers = new HashMap();

			_mapAnswers.put(questionName, answer);
		}
	}

	public void putAnswer(String chainName, String nodeName,
			String questionName, String answer) {
		Dialog dialog = (Dialog) dialogs.get(chainName);

		if (dialog.nodeAnswers == null)
			dialog.nodeAnswers = new HashMap();

		HashMap curChainNodeAnswers = (HashMap) dialog.nodeAnswers
				.get(nodeName);

		if (curChainNodeAnswers == null) {
			curChainNodeAnswers = new HashMap();
			dialog.nodeAnswers.put(nodeName, curChainNodeAnswers);
		}

		curChainNodeAnswers.put(questionName, answer);
	}

	public void clearAnswers() {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeAnswers != null) {
				HashMap curChainNodeAnswers = (HashMap) dialog.nodeAnswers
						.get(getCurrentNode().asu_node_name);

				if (curChainNodeAnswers != null)
					curChainNodeAnswers.clear();
			}
		} else {
			if (_mapAnswers != null)
				_mapAnswers.clear();
		}
	}

	public String getReturnValue(String retvalName) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.returnValues != null) {
				return (String) dialog.returnValues.get(retvalName);
			} else
				return null;
		} else
			return (String) currentFrame().returnValues.get(retvalName);
	}

	/**
	 * The given chain decides only which Dialog to read. Without savestate, the value still comes
	 * from the current frame, not the given chain's frame.
	 */
	public String getReturnValue(Chain chain, String retvalName) {
		if (chain.savestate_enabled) {
			Dialog dialog = (Dialog) dialogs.get(chain.vak.getName());

			if (dialog.returnValues != null) {
				return (String) dialog.returnValues.get(retvalName);
			} else
				return null;
		} else
			return (String) currentFrame().returnValues.get(retvalName);
	}

	public void putReturnValue(String retvalName, String value) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.returnValues == null) {
				dialog.returnValues = new HashMap();
			}

			dialog.returnValues.put(retvalName, value);
		} else
			currentFrame().returnValues.put(retvalName, value);
	}

	public void putReturnValue(String chainName, String retvalName, String value) {
		Dialog dialog = (Dialog) dialogs.get(chainName);

		if (dialog.returnValues == null) {
			dialog.returnValues = new HashMap();
		}

		dialog.returnValues.put(retvalName, value);
	}

	/**
	 * This always goes through the current chain's Dialog, even for chains without savestate. An
	 * empty map is created and stored for an unknown node name.
	 */
	public HashMap getNodeVars(String nodeName) {
		Dialog dialog = (Dialog) dialogs.get(getCurrentChain().asu_chain_name);

		if (dialog.nodeVars == null)
			dialog.nodeVars = new HashMap();

		HashMap curChainNodeVars = (HashMap) dialog.nodeVars.get(nodeName);

		if (curChainNodeVars == null) {
			curChainNodeVars = new HashMap();
			dialog.nodeVars.put(nodeName, curChainNodeVars);
		}

		return curChainNodeVars;
	}

	/**
	 * For savestate chains, even a read creates and stores an empty map for the current node.
	 * getNodeVar does not do this.
	 */
	public HashMap getNodeVars() {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeVars == null)
				dialog.nodeVars = new HashMap();

			HashMap curChainNodeVars = (HashMap) dialog.nodeVars
					.get(getCurrentNode().asu_node_name);

			if (curChainNodeVars == null) {
				curChainNodeVars = new HashMap();
				dialog.nodeVars.put(getCurrentNode().asu_node_name,
						curChainNodeVars);
			}

			return curChainNodeVars;
		} else
			return currentFrame().nodeVars;
	}

	/**
	 * For savestate chains the call has no effect, because node variables live in the Dialog.
	 */
	public void setNodeVars(HashMap nodeVars) {
		if (!getCurrentChain().savestate_enabled) {
			currentFrame().nodeVars = nodeVars;
		}
	}

	public String getNodeVar(String name) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeVars == null) {
				return null;
			}

			HashMap curChainNodeVars = (HashMap) dialog.nodeVars
					.get(getCurrentNode().asu_node_name);

			if (curChainNodeVars == null)
				return null;

			return (String) curChainNodeVars.get(name);
		} else
			return (String) currentFrame().nodeVars.get(name);
	}

	public void putNodeVar(String name, String value) {
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(getCurrentChain().asu_chain_name);

			if (dialog.nodeVars == null)
				dialog.nodeVars = new HashMap();

			HashMap curChainNodeVars = (HashMap) dialog.nodeVars
					.get(getCurrentNode().asu_node_name);

			if (curChainNodeVars == null) {
				curChainNodeVars = new HashMap();
				dialog.nodeVars.put(getCurrentNode().asu_node_name,
						curChainNodeVars);
			}

			curChainNodeVars.put(name, value);
		} else
			currentFrame().nodeVars.put(name, value);
	}

	public void putNodeVar(String chainName, String nodeName, String name,
			String value) {
		Dialog dialog = (Dialog) dialogs.get(chainName);

		if (dialog.nodeVars == null)
			dialog.nodeVars = new HashMap();

		HashMap curChainNodeVars = (HashMap) dialog.nodeVars.get(nodeName);

		if (curChainNodeVars == null) {
			curChainNodeVars = new HashMap();
			dialog.nodeVars.put(nodeName, curChainNodeVars);
		}

		curChainNodeVars.put(name, value);
	}

	/**
	 * Gets the Navigation Step that the current Node belongs to.
	 * 
	 * @return the current Navigation Step.
	 */
	public String getCurrentNavStep() {
		return currentFrame().currentNavStepName;
	}

	/**
	 * Sets the Navigation Step that the current Node belongs to.
	 * 
	 * @param navStepName
	 *            the current Navigation Step.
	 */
	public void setCurrentNavStep(String navStepName) {
		// The step is added to a set, so reaching a step again leaves stepsReached unchanged. For
		// savestate chains it is recorded on the Dialog named by the current frame's chain.
		currentFrame().currentNavStepName = navStepName;
		if (getCurrentChain().savestate_enabled) {
			Dialog dialog = (Dialog) dialogs
					.get(currentFrame().chainVAK.getName());
			dialog.stepsReached.add(navStepName);
		} else {
			currentFrame().stepsReached.add(navStepName);
		}
	}

	/**
	 * Returns the Logging Level for the Application. The log level is retrieved
	 * from the ASU database. Legal values are <B>Full</B>, <B>Error</B>, and
	 * <B>None</B>.
	 * <P>
	 * Right now, the Dialog Service uses the log level in 3 ways: 1) If the
	 * current log level is LOGGING_LEVEL_FULL, then the Client interface will
	 * write a Node's Conversation if the Node text has changed from the last
	 * text rendered for the particular Agent Session, or if the last text
	 * rendered for the Agent Session is NULL 2) If the current log level is set
	 * to LOGGING_LEVEL_ERROR, then the Dialog Service takes no special action
	 * for logging; however, the Client interface will still save the
	 * Conversation Logs in order to be able to show them to the user when an
	 * error occurs 3) If the current log level is set to LOGGING_LEVEL_NONE,
	 * then not only does the Dialog Service take no special action for logging,
	 * but the Client interface does not need to save information for the
	 * Conversation Log
	 * 
	 * @return the Logging Level for the Application
	 */
	public String getLoggingLevel() {
		return _loggingLevel;
	}

	/**
	 * Gets the Conversation Map for the current Session.
	 * <P>
	 * The Key is the same form as the Map containing the Answers to the
	 * Questions (see OperationalDataMgr.java).
	 * <P>
	 * The Value for an Agent-related Conversation Map contains the following
	 * elements (in order):
	 * <OL>
	 * <LI>Conversational version of the Question Router text
	 * <LI>Agent's answer to the question
	 * </OL>
	 * <P>
	 * The Value for a Customer-related Conversation Map contains the following
	 * elements (in order):
	 * <OL>
	 * <LI>Content of the Node of the Customer Conversation
	 * <LI>Agent or Customer designation for the Node
	 * </OL>
	 * 
	 * @return the Conversation Map for the current Session.
	 */
	public HashMap getConversationMap() {
		return _mapQuestionToConversation;
	}

	/**
	 * Sets the Conversation Map for the current Session.
	 * <P>
	 * The Key is the same form as the Map containing the Answers to the
	 * Questions (see OperationalDataMgr.java).
	 * <P>
	 * The Value for an Agent-related Conversation Map contains the following
	 * elements (in order):
	 * <OL>
	 * <LI>Conversational version of the Question Router text
	 * <LI>Agent's answer to the question
	 * </OL>
	 * <P>
	 * The Value for a Customer-related Conversation Map contains the following
	 * elements (in order):
	 * <OL>
	 * <LI>Content of the Node of the Customer Conversation
	 * <LI>Agent or Customer designation for the Node
	 * </OL>
	 * 
	 * @param mapConv
	 *            the Conversation Map for the current Session.
	 */
	public void setConversationMap(HashMap mapConv) {
		_mapQuestionToConversation = mapConv;
	}

	public void pushFrame(StackFrame sf) {
		_frames.push(sf);
	}

	/**
	 * Push a new stack frame (for a newly-called function) complete with
	 * storage map for state items specific to the function itself (e.g. return
	 * value variables)
	 * 
	 * @param chainVAK
	 *            the VAK for the new frame
	 * @param returnNodeName
	 *            logic nodename to switch to when this frame is popped (ie
	 *            returns)
	 */
	public StackFrame pushFrame(VersionedAltKey chainVAK,
			String returnNodeName, boolean logForUndo) {
		// Add an entry to undolog
		if (logForUndo)
			_undoLog.push(new UndoLogEntry(
					UndoLogEntry.UNDO_ENTRY_TYPE_FUNCTION_ENTRY, null));

		StackFrame frame = new StackFrame(chainVAK, returnNodeName);
		_frames.push(frame);
		
		
		// If the chain has savestate-enabled, create a dialog data structure
		Dialog newDialog = new Dialog();
		newDialog.vak = frame.chainVAK;
		newDialog.chainName = frame.chainVAK.getName();
		newDialog.deploymentDomain = frame.chainVAK
				.getDeploymentDomain();

		ChainManager cm = (ChainManager) Metadata
				.getInstance(System.getProperty("application.name"))
				.getManager("ChainManager");
		Chain ch = cm.getChain(frame.chainVAK);
		
		// Dialogs are keyed by chain name only, so re-entering a savestate chain reuses its
		// existing Dialog and keeps its earlier values. Two chains with the same name share one
		// Dialog.
		if (ch.savestate_enabled && getDialogs().get(newDialog.chainName) == null) {

			addDialog(newDialog);

		}

		return frame;
	}

	public int getUndoLogSize() {
		return _undoLog.size();
	}

	public void setAppName(String appname) {
		appName = appname;
	}

	public String getAppName() {
		return appName;
	}

	public int getFramesSize() {
		return _frames.size();
	}

	/**
	 * Out-of-range indexes at or above the size return null rather than failing.
	 */
	public UndoLogEntry getUndoLogEntry(int idx) {
		if (idx < _undoLog.size())
			return (UndoLogEntry) _undoLog.get(idx);
		else
			return null;
	}

	public StackFrame peekAtTopFrame() {
		if (_frames.size() > 0)
			return (StackFrame) _frames.peek();
		else
			return null;
	}

	public StackFrame getFrame(int idx) {
		if (idx < _frames.size())
			return (StackFrame) _frames.get(idx);
		else
			return null;
	}

	public StackFrame getFrame(String frameGUID) {
		Iterator sfItr = _frames.iterator();

		while (sfItr.hasNext()) {
			StackFrame sf = (StackFrame) sfItr.next();
			if (sf.id.equals(frameGUID))
				return sf;
		}

		return null;
	}

	public void pushUndoLog(UndoLogEntry ule) {
		_undoLog.push(ule);
	}

	/**
	 * Remove and return the top stack frame (for when a function exits) Should
	 * maintain an undo log entry to facilitate "popping back" in the
	 * conversation after the function returns.
	 * 
	 * @return the stack frame that was just popped, so as to get its
	 *         returnNodeName and the map of any return values from the
	 *         subflow.
	 */
	public StackFrame popFrame() throws EpiDialogException {
		StackFrame poppedFrame = (StackFrame) _frames.pop();

		// Record the frame exit in the undo log
		if (_frames.size() > 0) {
			UndoLogEntry ule = new UndoLogEntry(
					UndoLogEntry.UNDO_ENTRY_TYPE_FUNCTION_EXIT,
					(StackFrame) _frames.peek());
			_undoLog.push(ule);
			undoLogFrames.put(ule.id, ule.getFrame());
		}

		if (_frames.size() > 0) {
			// On return, the related Bio is reloaded from the caller's stored reference. This
			// needs getBio() to be set whenever that reference is non-null. If the reference is
			// null, the callee's related Bio stays in place.
			String bioref = ((StackFrame) _frames.peek()).relatedBioRefString;

			if (bioref != null) {

				Bio relBio = OperationalDataMgr.getRelatedBio(getBio()
						.getUnitOfWork(),
						((StackFrame) _frames.peek()).relatedBioRefString,
						null);
				setRelatedBio(relBio);
			}
		}

		return poppedFrame;
	}

	public Iterator getFrameIterator() {
		return _frames.iterator();
	}

	public StackFrame currentFrame() {
		return (StackFrame) _frames.peek();
	}

	/**
	 * Steps back to the previous Content node by undoing the undo log in reverse. The current
	 * frame and the current node's own entry are removed first. Then each entry below them is
	 * replayed backwards until a Content entry is reached. For example, say A calls B, B shows m1,
	 * B returns and A shows n2. Frames are [A] and the log ends C(B m1), EXIT(A), C(A n2). Back
	 * pops A and C(A n2), then pushes the A snapshot from EXIT and pops EXIT. It then pushes a
	 * copy of B from C(B m1), leaving frames [A, B] on node m1.
	 */
	public void rollbackToPreviousContentNode() {
		// Pop the current frame and its associated Content node entry
		StackFrame sf = (StackFrame) _frames.pop();

		// Record the removed undo log entry
		UndoLogEntry popUle = (UndoLogEntry) _undoLog.pop();
		undoLogFrames.remove(popUle.id);
		// The ids of entries removed by a rollback, and of their frames, accumulate in ulRemoved
		// and ulFrameRemoved. Nothing in this class clears those lists.
		ulRemoved.add(popUle.id);
		if (popUle._frame != null)
			ulFrameRemoved.add(popUle._frame.id);

		// Walk back through the undo log, restoring frames on function exits
		// and dropping them on function entries, until a content node is found
		while (true) {
			// The loop ends only at a Content entry, so the log must hold one below the entry just
			// removed. getBackButtonEnabled requires at least two entries for this reason.
			UndoLogEntry ule = (UndoLogEntry) _undoLog.peek();
			// A Content entry stays on the log as the new top. Its frame is pushed as a copy so
			// that the logged snapshot survives a later Back. An exit entry re-pushes the caller
			// frame as it was logged when the callee returned.
			if (ule.getType() == UndoLogEntry.UNDO_ENTRY_TYPE_CONTENT_NODE) {
				_frames.push(ule.getFrame().deepCopy());
				_currentNodeName = ule.getNodeName();
				return;
			} else if (ule.getType() == UndoLogEntry.UNDO_ENTRY_TYPE_FUNCTION_EXIT)
				_frames.push(ule.getFrame());
			else if (ule.getType() == UndoLogEntry.UNDO_ENTRY_TYPE_FUNCTION_ENTRY) {
				// Stepping back past a call entry means leaving the callee, so the frame above the
				// caller is dropped.
				StackFrame popSf = (StackFrame) _frames.pop();
			}
			// Record the removed undo log entry
			UndoLogEntry aUle = (UndoLogEntry) _undoLog.pop();
			undoLogFrames.remove(aUle.id);
			ulRemoved.add(aUle.id);
			if (aUle._frame != null)
				ulFrameRemoved.add(aUle._frame.id);
		}
	}

	public boolean getBackButtonEnabled() {
		if (_frames.size() == 0)
			return false;
		
		StackFrame mainFrame = (StackFrame) _frames.get(0);
		
		ChainManager cm = (ChainManager) Metadata
				.getInstance(getAppName())
				.getManager("ChainManager");
		Chain mainChain = cm.getChain(mainFrame.chainVAK);
		
		// The top undo entry is the node being shown, so at least one more entry is needed for
		// rollbackToPreviousContentNode to land on.
		return (mainChain.backbutton_enabled && _undoLog.size() > 1);
	}

	/**
	 * This is a storage class for the flow & call state vectors at every
	 * function call level
	 */
	public static class StackFrame {
		public String id;

		/** Record order for debugging */
		public int stackOrder;

		/** Context and other state variables */
		public HashMap sessionVars = new HashMap(); // Session variables with
													// initial values
													// evaluated on first node
													// entry
		public HashMap chainParams = new HashMap(); // map of current parameter
													// values from calling node
		public HashMap nodeVars = new HashMap(); // map of current node
													// variables for current
													// node
		public HashMap returnValues = new HashMap(); // map of return values as
														// they are
														// set/changed/retrieved

		/** Function Navigation instructions */
		public VersionedAltKey chainVAK;

		public String returnNodeName;

		public String currentNavStepName;

		public HashSet stepsReached = new HashSet();

		public String relatedBioRefString = null;

		public StackFrame() {
		}

		public StackFrame(VersionedAltKey chainVAK_, String returnNodeName_) {
			chainVAK = chainVAK_;
			returnNodeName = returnNodeName_;
		}

		/**
		 * The chain and return node are shared with the copy, and id and stackOrder are left
		 * unset. For savestate chains the variable maps start empty, because those values live in
		 * the session's Dialog. As a result, Back restores nothing from them and they keep their
		 * latest values.
		 */
		public StackFrame deepCopy() {
			StackFrame copy = new StackFrame(chainVAK, returnNodeName);

			ChainManager cm = (ChainManager) Metadata
					.getInstance(System.getProperty("application.name"))
					.getManager("ChainManager");
			Chain ch = cm.getChain(chainVAK);
			
			// For chains without savestate the frame is the only store, so the variable maps are
			// copied as well. The copies are shallow, but the values are Strings.
			if (!ch.savestate_enabled) {
				copy.sessionVars = (HashMap) sessionVars.clone();
				copy.nodeVars = (HashMap) nodeVars.clone();
				copy.returnValues = (HashMap) returnValues.clone();
			}

			// Parameters and reached steps are always copied, whatever the chain's savestate
			// setting.
			copy.chainParams = (HashMap) chainParams.clone();
			copy.currentNavStepName = currentNavStepName;
			copy.stepsReached = (HashSet) stepsReached.clone();

			if (relatedBioRefString != null)
				copy.relatedBioRefString = new String(relatedBioRefString);

			return copy;
		}

	}

	/**
	 * Drop this entry into the undo log whenever you enter or exit a function
	 * and/or enter a user interface node Use cases are: undo (pop back through
	 * the function entries/exits tracked in the stack entry in this object) and
	 * figuring out if the current node is the same place as the "next"-ing node
	 * in the innermost enclosing function body
	 * 
	 */
	public static class UndoLogEntry {
		/**
		 * Type codes that rollbackToPreviousContentNode dispatches on.
		 */
		static final int UNDO_ENTRY_TYPE_CONTENT_NODE = 0;

		static final int UNDO_ENTRY_TYPE_FUNCTION_ENTRY = 1;

		static final int UNDO_ENTRY_TYPE_FUNCTION_EXIT = 2;

		public String id;

		/** one of the above types */
		public int _type;

		/** Set on content node and function exit entries only */
		public StackFrame _frame;

		/** Set on content node entries only */
		public String _nodeName;

		UndoLogEntry() {
		}

		/**
		 * The frame is deep-copied here, so the entry records the frame as it was when logged.
		 * Later changes to the live frame do not reach it.
		 */
		UndoLogEntry(int type, StackFrame frame) {
			id = GUID.getRandomGuidAsStringForInsert();
			// only copy the frame if it is non-null...the function-entry type
			// has a null, see pushFrame
			if (frame != null)
				_frame = frame.deepCopy();
			_type = type;
		}

		UndoLogEntry(int type, StackFrame frame, String nodeName) {
			this(type, frame);
			_nodeName = nodeName;
		}

		int getType() {
			return _type;
		}

		StackFrame getFrame() {
			return _frame;
		}

		String getNodeName() {
			return _nodeName;
		}

	}

	/**
	 * Per-chain store of state for savestate chains, kept across calls and returns of that chain.
	 * It is not rolled back by Back.
	 */
	public static class Dialog {
		// Stringified GUID for the dialog
		public String id;

		public VersionedAltKey vak;

		public String chainName;

		public String deploymentDomain;

		public HashMap sessionVars = new HashMap(); // Session variables with
													// initial values
													// evaluated on first node
													// entry

		public HashMap returnValues = new HashMap(); // map of return values as
														// they are
														// set/changed/retrieved

		public HashMap nodeAnswers = new HashMap(); // answers of the node

		public HashMap nodeVars = new HashMap(); // map of current node
													// variables for current
													// node

		public HashSet stepsReached = new HashSet();

		public Dialog() {
		}
	}

	public static class ConversationLog {
		public String id;

		public String chain_name;

		public String deployment_domain;

		public String customer_id;

		public String agent_id;

		public Calendar entry_time;

		public Calendar exit_time;

		public int unparked_session;

		public String agent_locale;

		public HashMap nodeLog;

		ConversationLog ( String chain, String domain, String customer,
			String agent, String locale, String entryTime, String exitTime,
			int unparkedSession )
		{
		 	chain_name = chain;
		 	deployment_domain = domain;
			customer_id = customer;
			agent_id = agent;
			agent_locale = locale;
			unparked_session = unparkedSession;
		 }
	}

	public static class ConversationNodeLog {
		public String id;

		public String node_name;

		public Timestamp entry_time;

		public Timestamp exit_time;

		public HashMap questionLog;

		ConversationNodeLog(String node, Timestamp entryTime, Timestamp exitTime) {
			node_name = node;
			entry_time = entryTime;
			exit_time = exitTime;
		}
	}

	public static class ConversationQuestionLog {
		public String id;

		public String question_name;

		public String answer;

		public String conv_question;

		public String conv_answer;

		ConversationQuestionLog(String qName, String ans, String convQ, String convA) {
			question_name = qName;
			answer = ans;
			conv_question = convQ;
			conv_answer = convA;
		}
	}
	private static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);

}
