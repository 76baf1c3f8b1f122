package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainEntrypoint;
import com.quaretec.asu.metadata.ChainExitAction;
import com.quaretec.asu.metadata.ChainHandler;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.metadata.DefaultAnswer;
import com.quaretec.asu.metadata.DialogMetaLocaleObjectNotFoundException;
import com.quaretec.asu.metadata.FunctionCall;
import com.quaretec.asu.metadata.FunctionCallArg;
import com.quaretec.asu.metadata.FunctionCallRetval;
import com.quaretec.asu.metadata.IEventHandler;
import com.quaretec.asu.metadata.NavSection;
import com.quaretec.asu.metadata.NavStep;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeHandler;
import com.quaretec.asu.metadata.Question;
import com.quaretec.asu.metadata.Transition;
import com.quaretec.asu.metadata.TransitionHandler;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.dbl.DBLContext;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.util.exceptions.EpiException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A dialog comprises of a sequence of nodes. This class co-ordinates the steps required
 * to transition from one node to another.
 *
 */
public class ChainStateMachine implements IDialogConstants {

    /**
     * Execution state for node entry processing. This means that the
     * current state of the ASU session points to the node
     * whose handlers have to be entered.
     */
    public static final int EXEC_STATE_NODE_ENTRY = 1;


    /**
     * Execution state for Transition evaluation. This means that
     * the current state of the ASU session points to the node
     * whose transitions have to be evaluated.
     */
    public static final int EXEC_STATE_EVAL_TRANSITIONS = 2;


    /**
     * Execution state for user interaction. This means that state machine execution
     * terminates at this point and the user interacts with the system.
     */
    public static final int EXEC_STATE_USER_INTERACTION = 3;


    /**
     * Unary operators
     */
    protected static HashSet _opsUnary = new HashSet(Arrays.asList(new String[] { "not" }));

    /**
     * Relational operators
     */
    protected static HashSet _opsRelational = new HashSet(Arrays.asList(new String[] { "eq", "ne", "gt", "ge", "lt", "le" }));


    /**
     * Arithmetic operators
     */
    protected static HashSet _opsArithmetic = new HashSet(Arrays.asList(new String[] { "add", "sub", "mul", "div" }));


    /**
     * Boolean operators
     */
    protected static HashSet _opsBoolean = new HashSet(Arrays.asList(new String[] { "and", "or" }));


    /**
     * Runs the ASU session forward from wherever it currently is. On return from this
     * method, the ASU session is expected to be frozen at a node point.
     */
    public static void execute(ASUSession asuSess, int initialExecState, HashMap contentOutput) throws EpiException, EpiDialogException, IOException {

        // initialExecState is expected to be one of the three EXEC_STATE constants. Each step
        // returns the next state, and the loop ends only when a step returns
        // EXEC_STATE_USER_INTERACTION.
        int execState = initialExecState;

        while (execState != EXEC_STATE_USER_INTERACTION) {
            if (execState == EXEC_STATE_NODE_ENTRY)
                execState = executeNodeEntry(asuSess, contentOutput);
            else if (execState == EXEC_STATE_EVAL_TRANSITIONS)
                execState = executeEvalTransitions(asuSess, contentOutput);
        }
    }


    /**
     * Enter the node, transition handler and build text
     */
    public static int executeNodeEntry(ASUSession asuSess, HashMap contentOutput) throws EpiDialogException, IOException {
        
        Node currentNode = asuSess.getCurrentNode();

        // Build a node vs. step contents map as an optimization
        HashMap nodeSteps = new HashMap();
        // The node-to-step map is rebuilt on every node entry. It is only needed when the chain
        // has navigation enabled.
        if (asuSess.getCurrentChain().navigation_enabled) {
            Chain chain = asuSess.getCurrentChain();
            Iterator itSection = chain.asu_nav_sections.iterator();
            while (itSection.hasNext()) {
                NavSection section = (NavSection)itSection.next();
                Iterator itStep = section.asu_nav_steps.iterator();
                while (itStep.hasNext()) {
                    NavStep step = (NavStep)itStep.next();

                    // steps without a destination node cannot be matched to a node
                    if (step.asu_nav_step_destination_key == null)
                        continue;

                    // A step name is built as section listorder, a dot, then step listorder.
                    // Section 2 with step 3 gives "2.3". NavigationRenderer.getNavXML builds step
                    // names the same way, so the two formats must stay identical.
                    String derivedStep = new StringBuffer().
                    append(String.valueOf(section.listorder)).append('.').
                    append(String.valueOf(step.listorder)).toString();

                    // If two steps lead to the same node, the one iterated last wins, because put
                    // overwrites the earlier entry.
                    nodeSteps.put(step.asu_nav_step_destination_key.asu_node_key.asu_node_name, derivedStep);
                }
            }

            // if node is part of navigation, update current step pointer in stack frame
            String stepName = (String)nodeSteps.get(currentNode.asu_node_name);
            // Entering a node that no step points to leaves the current navigation step unchanged.
            if (stepName != null)
                asuSess.setCurrentNavStep(stepName);
        }

        //first create default answers...they will be calculated every time the Node loads
        HashMap mapDefaultAnswers = new HashMap();

        // Execute the Enter event handler
        JSRuntime.RuntimeAPI[] entryRuntime = null;
        // Default answers are computed only for Content nodes. For any other node type
        // entryRuntime stays null, so the Enter handler gets no DefaultAnswers object.
        if (currentNode.asu_node_type_name.equals("Content")) {

            //grab the list of questions from current node
            Iterator itQuestion = currentNode.asu_questions.iterator();

            //loop through every question on the passed in node
            while (itQuestion.hasNext()) {
                // Reset for each question, so a question without a default cannot inherit the
                // previous question's value.
                String curDefault = null;
                //grab default answer for current question
                Question q = (Question)itQuestion.next();

                if (q.asu_default_answer_key != null) {
                    //grab the default answer metadata
                    DefaultAnswer da = q.asu_default_answer_key;
                    curDefault = null;

                    // The locale-specific static value takes precedence. The answer choice name is
                    // used only when no locale object exists. A locale object whose value is null
                    // produces no default at all.
                    try {
                        //try to get the static value for the defaut answer
                        curDefault = da.getLocaleDefAns(asuSess.getAgentLocale()).def_answer_value;
                    } catch (DialogMetaLocaleObjectNotFoundException dmlonfe) {
                        //if there is no static value then fall back to the answer choice
                        if (da.asu_answer_choice_key != null) {
                            //grab the name of the answer choice if not null
                            curDefault = q.asu_default_answer_key.asu_answer_choice_key.asu_answer_choice_name;
                        }
                    }

                    // Questions without a resolvable default get no map entry, rather than an
                    // entry with a null value.
                    if (curDefault != null) {
                        //add the resulting answer to the map
                        mapDefaultAnswers.put(q.asu_question_name, curDefault);
                    }
                }
            }

            entryRuntime = new JSRuntime.RuntimeAPI[] { 
                new JSRuntime.RuntimeAPI("DefaultAnswers", new JSRuntime.DefaultAnswers(asuSess, mapDefaultAnswers))
            };
        }

        // The Enter handler runs for every node type, before dispatching on the type. For Content
        // nodes it runs after the defaults are computed, so the script can see them.
        JSRuntime.execute((IEventHandler)currentNode.asu_node_handlers_nf.get("Enter"), currentNode.asu_node_name, asuSess, entryRuntime);

        if (currentNode.asu_node_type_name.equals("Content")) {

            // Exhibit the question page. Submit will result in the state machine being re-invoked.
            NodeRenderer nr = null;

            // With save-state enabled, answers from a previous visit replace the defaults
            // completely whenever they exist. Defaults are used only on a first visit.
            if (asuSess.getCurrentChain().savestate_enabled) {
                HashMap nodeAnswers = asuSess.getAnswers();
                if (nodeAnswers == null)
                    /* populate node renderer with default answers */
                    nr = new NodeRenderer(asuSess, mapDefaultAnswers);
                else
                    /* populate node renderer with answers from previous visit */
                    nr = new NodeRenderer(asuSess, nodeAnswers);
            }
            else
                /* populate node renderer with default answers */
                nr = new NodeRenderer(asuSess, mapDefaultAnswers);

            // The page is rendered into contentOutput here. Entry time is recorded only after
            // rendering succeeds.
            nr.render(contentOutput);

            // set entry time
            asuSess.setNodeEntryTime(Calendar.getInstance());

            // The state machine stops here. Submitting the page re-invokes it.
            return EXEC_STATE_USER_INTERACTION;
        }

        else if (currentNode.asu_node_type_name.equals("Action")) {
            // check for special case: Park!
            if (currentNode.asu_action_key.asu_action_type_name.equals("Park")) {
                // Park action. Terminate state machine and render response
                asuSess.setIsParked(1);

                // bump response id
                asuSess.nextResponseID();

                // A parked session neither executes the action nor evaluates transitions. It stays
                // on this node.
                return EXEC_STATE_USER_INTERACTION;
            }

            // Execute the action
            ActionExecutor.executeAction(currentNode.asu_action_key, asuSess);

            // Go move to eval-transition state
            return EXEC_STATE_EVAL_TRANSITIONS;
        }

        // Any other node is treated as a function call node
        // Load the Chain VAK of the dialog we are about to call
        FunctionCall fc = currentNode.asu_function_call_key;
        // An empty callee name is rejected before any metadata lookup.
        if (fc.asu_chain_name.equals(""))
            throw new EpiDialogException("EXP_DIALOGS_FUNCTION_CALLEE_MISSING", "Dialog name missing for function call node {0}", new Object[] {currentNode.asu_node_name});

        // When the session has a start time, the callee is resolved by that timestamp in
        // milliseconds (Calendar to Date to long), not by the current definition.
        Chain funcChain = null;
        if (asuSess.getStartTime() != null)
            funcChain = ((ChainManager)Metadata.getInstance(asuSess.getAppName()).getManager("ChainManager")).getChainUsingTimestamp(fc.asu_chain_name, asuSess.getDeploymentDomain(), asuSess.getStartTime().getTime().getTime());
        else
            funcChain = ((ChainManager)Metadata.getInstance(asuSess.getAppName()).getManager("ChainManager")).getChain(fc.asu_chain_name, asuSess.getDeploymentDomain());
        if (funcChain == null)
            throw new EpiDialogException("EXP_DIALOGS_NOT_FOUND", "Dialog {0} not found for Deployment Domain {1}", new Object[] {fc.asu_chain_name, asuSess.getDeploymentDomain()});

        // Compute the variables that need to be setup for the callee dialog
        ASUSession.StackFrame callerFrame = asuSess.currentFrame();

        // make a set of all parameters of callee
        HashSet setCalleeArgs = new HashSet();
        // These are the callee's declared parameters. Every one of them must be supplied by the
        // call below, because there are no default values.
        Iterator itChainParam = funcChain.asu_chain_params.iterator();
        while (itChainParam.hasNext())
            setCalleeArgs.add(((ChainParam)itChainParam.next()).asu_chain_param_name);

        HashMap calleeArgs = new HashMap();
        // All argument values are computed before pushFrame, while the caller's frame is still
        // current. The source is chosen in this order: session variable, node variable, caller
        // chain parameter, then constant. If an argument name is repeated, the later one
        // overwrites the earlier.
        Iterator itArg = fc.asu_function_call_args.iterator();
        while (itArg.hasNext()) {
            FunctionCallArg arg = (FunctionCallArg)itArg.next();

            // check whether chain param is valid
            if (!setCalleeArgs.contains(arg.callee_chain_param_name))
                throw new EpiDialogException("EXP_DIALOGS_FUNC_ARG_NOT_PARAM", "Parameter {0} is not a parameter of dialog {1}",
                                             new Object[] {arg.callee_chain_param_name, funcChain.vak.getName()});

            // The value may be null, for example an unset variable. It is still stored and then
            // counts as specified in the check below.
            String value;

            // compute value of the argument
            if (arg.asu_session_var_key != null)
                value = asuSess.getSessVar(arg.asu_session_var_key.asu_session_var_name);
            else if (arg.asu_node_var_key != null)
                value = asuSess.getNodeVar(arg.asu_node_var_key.asu_node_var_name);
            else if (arg.asu_chain_param_key != null)
                value = (String)callerFrame.chainParams.get(arg.asu_chain_param_key.asu_chain_param_name);
            else
                value = arg.the_constant;

            // map value to argument name
            calleeArgs.put(arg.callee_chain_param_name, value);
        }

        // for use below
        String callerDialogName = asuSess.getCurrentChain().asu_chain_name;

        // make another stack frame pointing to start of chain
        ASUSession.StackFrame funcFrame = asuSess.pushFrame(funcChain.vak, currentNode.asu_node_name, true);

        // setup arguments of function from computed values
        Iterator itCalleeArg = calleeArgs.keySet().iterator();
        // The callee's frame receives only the computed arguments. Nothing is copied from the
        // caller's frame.
        while (itCalleeArg.hasNext()) {      
            String paramName = (String)itCalleeArg.next();
            funcFrame.chainParams.put(paramName, calleeArgs.get(paramName));
        }

        // verify that all parameters that should be specified have been specified       
        Iterator itRequiredArg = setCalleeArgs.iterator();
        // A parameter counts as specified if its key is present, even with a null value.
        while (itRequiredArg.hasNext()) {      
            String argName = (String)itRequiredArg.next();
            if (! funcFrame.chainParams.containsKey(argName))
                throw new EpiDialogException("EXP_DIALOGS_FUNC_ARG_REQUIRED", 
                                             "Parameter {0} must be specified in order to call Dialog {1} from Dialog {2}",
                                             new Object[] {argName, funcChain.vak.getName(), callerDialogName});
        }

        // call initialize handler
        JSRuntime.execute((ChainHandler)funcChain.asu_chain_handlers_nf.get("Initialize"), funcChain.vak.getName(), asuSess);

        // figure out which node to call at
        Node calleeEntryNode = ((ChainEntrypoint)funcChain.asu_chain_entrypoints.get(0)).asu_node_key;
        // The current node is set only after the Initialize handler has run, so that handler
        // executes while the caller's function call node is still current. The callee always
        // starts at its first entry point.
        asuSess.setCurrentNode(calleeEntryNode);

        // enter into callee at dialog entry node
        return EXEC_STATE_NODE_ENTRY;
    }

    /**
     * Evaluate the transitions
     */
    public static int executeEvalTransitions(ASUSession asuSess, HashMap contentOutput) throws EpiException, EpiDialogException {
        // This node is the one just left by an action, or the caller node after a function return.
        Node currentNode = asuSess.getCurrentNode();

        // Evaluate all transitions available on the node and choose the first valid one.
        // If none is valid, then the dialog terminates.
        ArrayList transOut = null;
        try {
            transOut = currentNode.getTransitions(asuSess.getAgentLocale());
        }
        catch (DialogMetaLocaleObjectNotFoundException dmlonfe) {
            throw new EpiDialogException("EXP_DIALOGS_TRANS_NOT_FOUND", "Transitions not found at node {0} for locale {1}",
                                                           new Object[] { asuSess.getCurrentNode().asu_node_name, asuSess.getAgentLocale()});
        }

        // Zero transitions means the dialog ended normally: it either returns to the caller or
        // completes the conversation. Transitions that exist but all fail mean a dead end, and the
        // conversation is terminated with an error page.
        if (transOut.size() > 0) {
            // The transitions are fetched again inside, so both calls must see the same
            // locale-specific list.
            Transition trans = evalTransitionsWithDBL(asuSess);

            // Based on analysis, choose the transition to take. Here, we know that there is at least one transition
            if (trans == null) {
                // no transition is valid. Dialog terminates.

                // set page to "no transition out" string
                MessageFormat mf = new MessageFormat(DialogUtil.getLocalizedText(asuSess.getAgentLocale(), "EDialogsNoTransOut"));
                // The node name fills {0} of the localized pattern. MessageFormat treats single
                // quotes in the pattern as escapes.
                contentOutput.put("page", mf.format(new String[] {currentNode.asu_node_name}));
                // The presence of the "terminate" key matters, not its value.
                contentOutput.put("terminate", "");
        
                // End of chain
                asuSess.setComplete();
                return EXEC_STATE_USER_INTERACTION;
            }

            // if chain save-state is enabled, use the saved node variables of the destination node.
            // otherwise, start with an empty set of node variables
            HashMap dstNodeVars = null; 
            // With save-state, the Follow script edits the destination node's stored variables.
            // Otherwise it starts from an empty map.
            if (asuSess.getCurrentChain().savestate_enabled)
                dstNodeVars = asuSess.getNodeVars (trans.dst_node_key.asu_node_name);
            else
                dstNodeVars = new HashMap ();

            // take the transition
            TransitionHandler handler = (TransitionHandler)trans.asu_transition_handlers_nf.get("Follow");

            // This name identifies the script, for example "trans[Start,Confirm]" for a move from
            // Start to Confirm.
            String transName = new StringBuffer().append("trans[").append(trans.src_node_key.asu_node_name).
                append(",").append(trans.dst_node_key.asu_node_name).append("]").toString();

            JSRuntime.RuntimeAPI[] transRuntime = new JSRuntime.RuntimeAPI[] { 
                new JSRuntime.RuntimeAPI("DestNode", new JSRuntime.Node(trans.dst_node_key, dstNodeVars))
            };
            // The Follow handler runs before the current node moves, so during the script the
            // source node is still current. The destination is reachable only through DestNode.
            JSRuntime.execute(handler, transName, asuSess, transRuntime);
            // The node variables below are set after this move, so they belong to the destination
            // node.
            asuSess.setCurrentNode(trans.dst_node_key);

            // if chain save-state is disabled, save values from transaction script for the subsequent moves
            // via the request
            if (! asuSess.getCurrentChain().savestate_enabled)
                asuSess.setNodeVars (dstNodeVars);

            // State machine moves to the enter state. (loop)
            return EXEC_STATE_NODE_ENTRY;
        }

        // Dialog has been completed (no more transitions). Might have to pop stack
        else {
            // evaluate chain exit actions for current dialog
            Iterator itExitAction = asuSess.getCurrentChain().asu_chain_exit_actions.iterator();
            // Exit actions run for every finished dialog, nested or outermost, before the stack is
            // inspected.
            while (itExitAction.hasNext()) {
                ChainExitAction cea = (ChainExitAction)itExitAction.next();
                ActionExecutor.executeAction(cea.asu_action_key, asuSess);
            }

            // check if conversation complete
            ASUSession.StackFrame poppedFrame = null;
            // Only the root frame has no return node. Frames pushed for a function call record the
            // calling node's name.
            if (asuSess.peekAtTopFrame().returnNodeName == null) {
                // conversation has completed completely. True termination
                contentOutput.put("page", DialogUtil.getLocalizedText(asuSess.getAgentLocale(), "EDialogsChainComplete"));
                contentOutput.put("terminate", "");
                contentOutput.put("complete", "complete");
                
                // the chain has finished executing. Return.
                asuSess.setComplete();
                return EXEC_STATE_USER_INTERACTION;
            }
            else {
                // pop the current stack frame, so that a previous one is current
                poppedFrame = asuSess.popFrame();
            }
                       

            // set the calling node as the current node.
            // get the function call data from this node and write in the session variable
            Node callerNode = (Node)(asuSess.getCurrentChain().asu_nodes_nf.get(poppedFrame.returnNodeName));
            // After the pop, getCurrentChain is the caller's chain, so the return node name is
            // resolved there.
            asuSess.setCurrentNode(callerNode);
            FunctionCall fc = callerNode.asu_function_call_key;

            // Get the callee chain to see if savestate is enabled
            Chain chain  =
                ((ChainManager)Metadata.getInstance(asuSess.getAppName()).getManager("ChainManager")).
                getChain(poppedFrame.chainVAK);

            // get return values and write them to node variables
            Iterator itRetval = fc.asu_function_call_retvals.iterator();
            // Every return value the caller declares must come back non-null, otherwise the call
            // fails. The save-state flag of the callee, not the caller, decides where the values
            // are read from.
            while (itRetval.hasNext()) {
                FunctionCallRetval retval = (FunctionCallRetval)itRetval.next();

                // A value that passes the null check but has neither a node variable key nor a
                // session variable key is not stored anywhere.
                String retvalValue = null;
                // if chain save-state is enabled, return values come from the session,
                // otherwise from the popped frame
                if (chain.savestate_enabled )
                    retvalValue = asuSess.getReturnValue(chain, retval.asu_chain_retval_name);
                else
                    retvalValue = (String)poppedFrame.returnValues.get(retval.asu_chain_retval_name);

                // if computed return value is null, then throw an exception
                if (retvalValue == null)
                    throw new EpiDialogException("EXP_DIALOGS_INVALID_RET_VALUE",
                                                 "Null value returned for {0} from Dialog {1} to Dialog {2}",
                                                 new Object[] { retval.asu_chain_retval_name, asuSess.getCurrentChain().asu_chain_name, poppedFrame.chainVAK.getName() });

                // put variable containing return value, depending on the type of return value variable
                if (retval.asu_node_var_key != null)
                    asuSess.putNodeVar(retval.asu_node_var_key.asu_node_var_name, retvalValue);
                else if (retval.asu_session_var_key != null)
                    asuSess.putSessVar(retval.asu_session_var_key.asu_session_var_name, retvalValue);

            }

            // execute the function return handler
            JSRuntime.execute((NodeHandler)callerNode.asu_node_handlers_nf.get("Return"), callerNode.asu_node_name, asuSess);

            // ready to move to next node in calling chain
            return EXEC_STATE_EVAL_TRANSITIONS;
        }
    }

    /**
     * The expression in a Transition if present can be a DBLExpression.
     * It is evaluated to a boolean.
     * Find out if the expression should block this transition or allow it.
     * @param asuSess The ASU session whose current node gives us all the transitions.
     * @return null if no transition should be taken, the Transition to take otherwise
     * @throws EpiDialogException 
     */

    protected static Transition evalTransitionsWithDBL(ASUSession asuSess) throws EpiDialogException {

        // The result of this call is not used.
        Metadata.getInstance(asuSess.getAppName());

        try {
            // The DBL context must be set up before any expression is evaluated against the
            // session.
            asuSess.setupDBLContext();
            Iterator itTrans = asuSess.getCurrentNode().getTransitions(asuSess.getAgentLocale()).iterator();

            // Transitions are tried in list order and the first one that passes wins, so their
            // order decides the path taken.
            while (itTrans.hasNext()) {
                Transition trans = (Transition)itTrans.next();

                // If there is no Expression for this transition, then it trivially passes
                if (trans.dbl_expression_id == null)
                    return trans;

                // Only this transition's expression is evaluated. Any transitions after the first
                // match are never evaluated.
                DBLExpression myExpression = trans.dbl_expression_id.getDBLExpression();

                // this should be a boolean expression
                if (((java.lang.Boolean)DBLContext.evaluate(asuSess, myExpression)).equals(Boolean.TRUE))
                    return trans;
            }

            // we did not find any satisfying transitions. Hence we return null, which means no transitions
            return null;
        }
        catch (ClassCastException cce) {
            // Raised when the expression yields a non-Boolean. A null result fails with a
            // NullPointerException instead and falls through to the generic handler below.
            throw new EpiDialogException("EXP_DIALOGS_WRONG_IBR_EXPR",
                                         "Erroneous Expression evaluated in Dialog {0} at Node {1}. Return value is not a boolean", 
                                         0L, cce, new Object[] {asuSess.getCurrentChain().asu_chain_name, asuSess.getCurrentNode().asu_node_name});
        }
        catch (EpiException ee) {
            // cannot process transitions as instructed. Composite exception
            throw new EpiDialogException("EXP_DIALOGS_CANNOT_EVAL_IBR_EXPR",
                                         "Could not evaluate Expresison for Transition in Dialog {0} at Node {1}",
                                         0L, ee, new Object[] {asuSess.getCurrentChain().asu_chain_name, asuSess.getCurrentNode().asu_node_name});
        }        
        catch (Exception ex) {
            // cannot process transitions as instructed. Composite exception
            throw new EpiDialogException("EXP_DIALOGS_CANNOT_EVAL_TRANSITIONS",
                                         "Transition Evaluation failed in Dialog {0} at Node {1}",
                                         0L, ex, new Object[] {asuSess.getCurrentChain().asu_chain_name, asuSess.getCurrentNode().asu_node_name});
        } 
    }
}
