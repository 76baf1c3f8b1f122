/*
 * Builds in-memory dialog chains (nodes, contents, questions, transitions, navigation and calls
 * between chains) as test fixtures, deploys them through the ChainManager obtained from the
 * Metadata singleton, and checks lookup, equality, name-finder loading, saving and XML round
 * trips. newTestChain fills both the lists and the name finders and localized maps itself, and
 * varies the graph by dialog name. createEmptyTestChain fills only lists, and createTestChain then
 * builds the lookups through loadAllNameFinders. The static metadata and mgr fields are shared by
 * every test. testChainManagerDeserialize reads the XML file that testChainManagerSerialize writes
 * under the temp directory, so the serialize test must run first.
 */
package com.quaretec.asu.metadata;

import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.MetadataForChanges;
import com.quaretec.shr.metadata.objects.ApplicationModule;
import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.metadata.objects.dbl.DBLLiteral;
import com.quaretec.shr.util.testing.EpnyTestCase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

import org.xml.sax.InputSource;

/**
 * JUnit 3 style test case: each public void test* method is one test, and setUp runs before each
 * of them.
 */
public class ChainTest extends EpnyTestCase {
    /**
     * Chain name used by createEmptyTestChain; testChainManagerDeserialize expects the parsed
     * chain to carry it back.
     */
    public static final String TEST_NAME = "name";
    /**
     * Deployment domain used by createEmptyTestChain and by most chains in deployTestChains; also
     * part of the key in testEqualsTellsDifferentChainsApart.
     */
    public static final String TEST_DOMAIN = "Test";
    
    /**
     * Temp directory path, set in setUp; serialized XML files go into its "test" subdirectory.
     */
    protected String root;
    /**
     * Static so the static helpers (newTestChain, createEmptyTestChain) can create DBL expressions
     * with it; filled at class load and filled again in setUp.
     */
    protected static Metadata metadata;
    /**
     * Shared by the static block, setUp and the tests; deployTestChains takes the manager as an
     * argument instead of reading this field.
     */
    protected static ChainManager mgr;
    
    /**
     * Runs once when the class loads, so the static helpers work even before any setUp. Any
     * failure stops class initialization with a RuntimeException that carries only the original
     * message text.
     */
    static
    {
	try {
	    metadata = Metadata.getInstance();
            
	    // The manager is looked up by the string name "ChainManager" and cast, so a different
	    // registration under that name fails here with a ClassCastException.
	    mgr = (ChainManager)metadata.getManager("ChainManager");
	}
	catch (Exception e) {
	    throw new RuntimeException(e.getMessage());
	}
    }
    
    /**
     * JUnit 3 passes the test method name in, and the base class uses it to pick the method to
     * run.
     */
    public ChainTest(String name) 
    {
        super(name);
    }
    
    /**
     * Builds a complete chain: entry node Node1 holds a question, static content and script
     * content, and a transition leads to Node2 or to a Node3. The five flags go, in this order,
     * into anonymous_user_enabled, savestate_enabled, parking_enabled, backbutton_enabled and
     * navigation_enabled. The dialog names "DialogWithRelatedBio", "CalledDialog", "CallerDialog",
     * "JDBCActionNode" and "WebServiceActionNode" add extra parts. Unlike createEmptyTestChain, it
     * fills the name finders and LocalizedHashMaps directly, so no loadAllNameFinders call is
     * needed before use.
     */
    public static Chain newTestChain(String dialogName, String deplDomain, boolean anon, boolean savestate, boolean parking, boolean backbutton, boolean navigation)
    {
	Chain chain = new Chain();
        chain.asu_chain_name = dialogName;
	chain.asu_deployment_domain_name = deplDomain;
	// Set to the current time; deployTestChains keys the deployment with its own timestamp, which
	// is one second earlier.
	chain.deployment_time = new Timestamp(System.currentTimeMillis());
	chain.description = "Description";
	chain.category = "Category";
	chain.navigation_enabled = navigation;
	chain.parking_enabled = parking;
	chain.backbutton_enabled = backbutton;
	chain.completion_time = 123;
	chain.asu_db_log_level_name = "NONE";
	chain.savestate_enabled = savestate;
	chain.user_id = "testuser";
        chain.anonymous_user_enabled = anon;
    
	// svar1 is reused further down as the question binding target and as CallerDialog's first call
	// argument; svar2 receives CallerDialog's return value.
	SessionVar svar1 = new SessionVar();
	svar1.asu_session_var_name = "SessionVar1";
	SessionVar svar2 = new SessionVar();
	svar2.asu_session_var_name = "SessionVar2";
	
	// Each collection below is kept twice, as a list and as a NameFinder keyed by name; both must
	// hold the same objects, or lookups by name and iteration over the list will disagree.
	chain.asu_session_vars = new ArrayList<SessionVar>();
	chain.asu_session_vars.add(svar1);
	chain.asu_session_vars.add(svar2);
	
	chain.asu_session_vars_nf = new NameFinder();
	chain.asu_session_vars_nf.put(svar1.asu_session_var_name, svar1);
	chain.asu_session_vars_nf.put(svar2.asu_session_var_name, svar2);
	
	chain.asu_chain_params = new ArrayList<ChainParam>();
        ChainParam param1 = new ChainParam();
        param1.asu_chain_param_name = "param1";
        // For DialogWithRelatedBio the chain is tied to the "user_data" class type and param1 maps
        // to its "locale_name" attribute; the English script set further down prints
        // Dialog.getParam("param1").
        if (dialogName.equals("DialogWithRelatedBio"))
        {
            chain.rel_bio_class_type = "user_data";
            param1.asu_chain_bio_attr_name = "locale_name";
        }
	chain.asu_chain_params.add(param1);
	
	chain.asu_chain_params_nf = new NameFinder();
	chain.asu_chain_params_nf.put(param1.asu_chain_param_name, param1);
	
	// The Initialize handler is only attached to the chain near the end, through
	// asu_chain_handlers.
	ChainHandler handler = new ChainHandler();
	handler.asu_chain_event_name = "Initialize";
        
        // Static content for Node2 in two locales; each ContentStatic goes both into the list and
        // into the map keyed by the Locale parsed from its locale string.
        ContentStatic cStatic11 = new ContentStatic();
        cStatic11.the_content = "English Static Content here - Node 2";
        cStatic11.locale = "en_US";
        ContentStatic cStatic12 = new ContentStatic();
        cStatic12.the_content = "French Static Content here - Node 2";
        cStatic12.locale = "fr_FR";
        
        NodeContent node2Cont1 = new NodeContent();
        node2Cont1.listorder = 1;
        node2Cont1.asu_content_type_name = "StaticContent";
        node2Cont1.asu_content_statics = new ArrayList<ContentStatic>();
        node2Cont1.asu_content_statics.add(cStatic11);
        node2Cont1.asu_content_statics.add(cStatic12);
        // LocalizedHashMap keys are Locale objects produced by DialogUtil.localeFromString, so a
        // lookup must use an equivalent Locale and not the raw "en_US" string.
        node2Cont1.asu_content_statics_map = new LocalizedHashMap(); 
        node2Cont1.asu_content_statics_map.put(
                DialogUtil.localeFromString(cStatic11.locale), cStatic11);
        node2Cont1.asu_content_statics_map.put(
                DialogUtil.localeFromString(cStatic12.locale), cStatic12);
        
        // Node2 is the destination of every transition built in this method and has no outgoing
        // transitions of its own.
        Node node2 = new Node();
	node2.asu_node_name = "Node2";
	node2.asu_node_type_name = "Content";
	node2.design_posx = 110;
	node2.design_posy = 200;
	node2.design_width = 60;
	node2.design_height = 38;
	node2.asu_questions = new ArrayList<Question>();
            // The en_US map entry holds the list object itself, so anything added to the list
            // later also shows up through the map.
            node2.asu_transitions = new ArrayList<Transition>(); 
            node2.asu_transitions_map = new LocalizedHashMap();
	    node2.asu_transitions_map.put(
                    DialogUtil.localeFromString("en_US"), node2.asu_transitions);
        node2.asu_node_contents = new ArrayList<NodeContent>();
	node2.asu_node_contents.add(node2Cont1);
	NameFinder nhnf2 = new NameFinder();
	node2.asu_node_handlers_nf = nhnf2;
        
        // CalledDialog gets a second parameter "param2"; CallerDialog's second call argument names
        // this same parameter.
        if (dialogName.equals("CalledDialog"))
	{
	    ChainParam cp = new ChainParam();
	    cp.asu_chain_param_name = "param2";
	    
	    chain.asu_chain_params.add(cp);
	    chain.asu_chain_params_nf.put(cp.asu_chain_param_name, cp);
	}
	
	NavSectionLabel navSecLabel = new NavSectionLabel();
	navSecLabel.locale = "en_US";
	navSecLabel.asu_nav_section_label = "This is a label";
	
	// The navigation step's destination is Node2, while Node1 points to the step through
	// asu_nav_step_key further down.
	NavStepDestination navStepDest = new NavStepDestination();
	navStepDest.asu_node_key = node2;
	
	NavStepLabel navStepLabel = new NavStepLabel();
	navStepLabel.locale = "en_US";
	navStepLabel.asu_nav_step_label = "Steplabel";
	
	NavStep navStep1 = new NavStep();
	navStep1.listorder = 1;
	navStep1.asu_nav_step_name = "NavStep1";
	navStep1.asu_nav_step_destination_key = navStepDest;
        
	// Step and section labels are stored per Locale in LocalizedHashMaps, the same way as node
	// content.
	navStep1.asu_nav_step_labels_map = new LocalizedHashMap();
	navStep1.asu_nav_step_labels_map.put(
                DialogUtil.localeFromString(navStepLabel.locale), navStepLabel);
	
	chain.asu_nav_sections = new ArrayList<NavSection>();
	NavSection section = new NavSection();
	// listorder 3 is used even though this is the only section in the chain.
	section.listorder = 3;
        
	section.asu_nav_steps = new ArrayList<NavStep>();
	section.asu_nav_steps.add(navStep1);
        
	section.asu_nav_section_labels = new ArrayList<NavSectionLabel>();
	section.asu_nav_section_labels.add(navSecLabel);
	
	section.asu_nav_section_labels_map = new LocalizedHashMap();
	section.asu_nav_section_labels_map.put(
                DialogUtil.localeFromString(navSecLabel.locale), navSecLabel);
	
	chain.asu_nav_sections.add(section);
	
	NodeVar nvar = new NodeVar();
	nvar.asu_node_var_name = "NodeVar1";
	
	// Two name/value attributes for the radio answer form built further down.
	AnswerFormAttr afa1 = new AnswerFormAttr();
	afa1.attr_name = "Attribute1";
	afa1.attr_value = "Value1";
	AnswerFormAttr afa2 = new AnswerFormAttr();
	afa2.attr_name = "Attribute2";
	afa2.attr_value = "Value2";
	
	// The English answer text contains HTML markup, and the French text has none.
	LocaleAnswer localeAns1 = new LocaleAnswer();
	localeAns1.locale = "en_US";
	localeAns1.answer_text = "<b>This is answer text1 in English</b>";
	LocaleAnswer localeAns2 = new LocaleAnswer();
	localeAns2.locale = "fr_FR";
	localeAns2.answer_text = "This is answer text1 in French";
	
	// AnswerChoice.listorder sets the display order: AnsChoice1 is 1 and AnsChoice2 is 2.
	AnswerChoice ansChoice1 = new AnswerChoice();
	ansChoice1.listorder = 1;
	ansChoice1.asu_answer_choice_name = "AnsChoice1";
        
	ansChoice1.asu_locale_answers = new ArrayList<LocaleAnswer>();
	ansChoice1.asu_locale_answers.add(localeAns1);
	ansChoice1.asu_locale_answers.add(localeAns2);
	ansChoice1.asu_locale_answers_map = new LocalizedHashMap();
	ansChoice1.asu_locale_answers_map.put(
                DialogUtil.localeFromString(localeAns1.locale), localeAns1);
	ansChoice1.asu_locale_answers_map.put(
                DialogUtil.localeFromString(localeAns2.locale), localeAns2);
	
	LocaleAnswer localeAns1b = new LocaleAnswer();
	localeAns1b.locale = "en_US";
	localeAns1b.answer_text = "This is answer text1b";
	LocaleAnswer localeAns2b = new LocaleAnswer();
	localeAns2b.locale = "fr_FR";
	localeAns2b.answer_text = "This is answer text1b in French";
	
	AnswerChoice ansChoice2 = new AnswerChoice();
	ansChoice2.listorder = 2;
	ansChoice2.asu_answer_choice_name = "AnsChoice2";
        
	ansChoice2.asu_locale_answers = new ArrayList<LocaleAnswer>();
	ansChoice2.asu_locale_answers.add(localeAns1b);
	ansChoice2.asu_locale_answers.add(localeAns2b);
	
	ansChoice2.asu_locale_answers_map = new LocalizedHashMap();
	ansChoice2.asu_locale_answers_map.put(
                DialogUtil.localeFromString(localeAns1b.locale), localeAns1b);
	ansChoice2.asu_locale_answers_map.put(
                DialogUtil.localeFromString(localeAns2b.locale), localeAns2b);
	
	// Per-locale default answer texts, attached to a DefaultAnswer that also points at AnsChoice1.
	LocaleDefAns locDefAns1 = new LocaleDefAns();
	locDefAns1.locale = "en_US";
	locDefAns1.def_answer_value = "This is the local default answer";
	LocaleDefAns locDefAns2 = new LocaleDefAns();
	locDefAns2.locale = "fr_FR";
	locDefAns2.def_answer_value = "This is the local default answer in French";
	
	DefaultAnswer defAns = new DefaultAnswer();
	defAns.asu_answer_choice_key = ansChoice1;
        
	defAns.asu_locale_def_anss = new ArrayList<LocaleDefAns>();
	defAns.asu_locale_def_anss.add(locDefAns1);
	defAns.asu_locale_def_anss.add(locDefAns2);
	
	defAns.asu_locale_def_anss_map = new LocalizedHashMap();
	defAns.asu_locale_def_anss_map.put(
                DialogUtil.localeFromString(locDefAns1.locale), locDefAns1);
	defAns.asu_locale_def_anss_map.put(
                DialogUtil.localeFromString(locDefAns2.locale), locDefAns2);
	
	// The question's answer is bound to SessionVar1.
	QuestionBinding qb = new QuestionBinding();
	qb.asu_session_var_key = svar1;
	
	// is_nullable false and dblog_enabled true are fixed for every chain this method builds.
	Question question = new Question();
	question.asu_question_name = "Question1";
	question.is_nullable = false;
	question.dblog_enabled = true;
	question.asu_default_answer_key = defAns;
	question.asu_question_binding_key = qb;
        
	question.asu_answer_choices = new ArrayList<AnswerChoice>();
	question.asu_answer_choices.add(ansChoice1);
	question.asu_answer_choices.add(ansChoice2);
	
	// Radio-button answer form that links the question into Node1's first content entry.
	ContentAnswerForm caf1 = new ContentAnswerForm();
	caf1.asu_answer_form_type_name = "af_radio";
	caf1.asu_question_key = question;
	caf1.asu_answer_form_attrs = new ArrayList<AnswerFormAttr>();
	caf1.asu_answer_form_attrs.add(afa1);
	caf1.asu_answer_form_attrs.add(afa2);
	// Node1's contents are numbered 1 (question), 2 (static) and 3 (script) through listorder.
	NodeContent nodeCont1 = new NodeContent();
	nodeCont1.listorder = 1;
	nodeCont1.asu_content_type_name = "QuestionAnswer";
	nodeCont1.asu_content_answer_form_key = caf1;
	
	// content Static
	ContentStatic cStatic1 = new ContentStatic();
	cStatic1.the_content = "Static Content here";
	cStatic1.locale = "en_US";
	ContentStatic cStatic2 = new ContentStatic();
	cStatic2.the_content = "French Static Content here";
	cStatic2.locale = "fr_FR";
	
	NodeContent nodeCont2 = new NodeContent();
	nodeCont2.listorder = 2;
	nodeCont2.asu_content_type_name = "StaticContent";
	nodeCont2.asu_content_statics = new ArrayList<ContentStatic>();
	nodeCont2.asu_content_statics.add(cStatic1);
	nodeCont2.asu_content_statics.add(cStatic2);
	nodeCont2.asu_content_statics_map = new LocalizedHashMap(); 
	nodeCont2.asu_content_statics_map.put(
                DialogUtil.localeFromString(cStatic1.locale), cStatic1);
	nodeCont2.asu_content_statics_map.put(
                DialogUtil.localeFromString(cStatic2.locale), cStatic2);
	
	// DialogWithRelatedBio's English script reads both the chain parameter and the user_name
	// attribute of the related object; every other dialog name gets a plain print.
	ContentScript cScript1 = new ContentScript();
	cScript1.locale = "en_US";
        if (dialogName.equals("DialogWithRelatedBio"))
        {
            cScript1.the_script = "Out.print(\"\");Out.print(\"Dialog parameter is \" + Dialog.getParam(\"param1\")); Out.print(\"Application object attribute is \" + ApplicationObject.getAttribute(\"user_name\"))";
        }
        else
        {
            cScript1.the_script = "Out.print(\"Hi this is a script in English\")";
        }
	ContentScript cScript2 = new ContentScript();
	cScript2.locale = "fr_FR";
	cScript2.the_script = "Out.print(\"Hi this is a script in french\")";
	
	// Script content keyed by locale, like the static content above.
	NodeContent nodeCont3 = new NodeContent();
	nodeCont3.listorder = 3;
	nodeCont3.asu_content_type_name = "Script";
	nodeCont3.asu_content_scripts = new ArrayList<ContentScript>();
	nodeCont3.asu_content_scripts.add(cScript1);
	nodeCont3.asu_content_scripts.add(cScript2);
	nodeCont3.asu_content_scripts_map = new LocalizedHashMap();
	nodeCont3.asu_content_scripts_map.put(
                DialogUtil.localeFromString(cScript1.locale), cScript1);
	nodeCont3.asu_content_scripts_map.put(
                DialogUtil.localeFromString(cScript2.locale), cScript2);
	
	// Node1 is the chain's entry point, and the transition built below leaves from it.
	Node node1 = new Node();
	node1.asu_node_name = "Node1";
	node1.asu_node_type_name = "Content";
	node1.asu_nav_step_key = navStep1;
	node1.design_posx = 100;
	node1.design_posy = 120;
	node1.design_width = 35;
	node1.design_height = 25;
	node1.asu_node_contents = new ArrayList<NodeContent>();
	node1.asu_node_contents.add(nodeCont1);
	node1.asu_node_contents.add(nodeCont2);
	node1.asu_node_contents.add(nodeCont3);
	
	// Holds only Node1 and Node2 at this point; the three Node3 branches further down add Node3
	// themselves.
	NameFinder nnf = new NameFinder();
	nnf.put(node1.asu_node_name, node1);
	nnf.put(node2.asu_node_name, node2);
	chain.asu_nodes_nf = nnf;
	// Stays empty except for CalledDialog, which registers a Response handler in it.
	NameFinder nhnf = new NameFinder();
	node1.asu_node_handlers_nf = nhnf;
	
	// The Response handler copies SessionVar1 into return value "rv1"; CalledDialog also declares
	// rv1 as a chain return value at the end of this method, and CallerDialog maps rv1 into
	// SessionVar2.
	if (dialogName.equals("CalledDialog"))
	{
	    NodeHandler nh = new NodeHandler();
	    nh.asu_node_event_name = "Response";
	    nh.handler_source = "Dialog.setReturnValue(\"rv1\",Dialog.getVariable(\"SessionVar1\"));";
	    node1.asu_node_handlers_nf.put(nh.asu_node_event_name, nh);
	}
	
	// Arc points give the drawn route of the transition; listorder puts point1 before point2.
	TransitionArcPoint point1 = new TransitionArcPoint();
	point1.listorder = 1;
	point1.point_x = 25;
	point1.point_y = 30;
	TransitionArcPoint point2 = new TransitionArcPoint();
	point2.listorder = 2;
	point2.point_x = 30;
	point2.point_y = 45;
	
	TransitionHandler tHandler = new TransitionHandler();
	tHandler.asu_transition_event_name = "Follow";
	
	// Node3 is created for every dialog name but only filled in and added to the chain for
	// CallerDialog, JDBCActionNode and WebServiceActionNode; for those three the transition from
	// Node1 leads to Node3, and for all other names it leads to Node2.
	Transition trans = new Transition();
	trans.src_node_key = node1;
	Node node3 = new Node();
	if (dialogName.equals("CallerDialog") || dialogName.equals("JDBCActionNode") || dialogName.equals("WebServiceActionNode"))
	    trans.dst_node_key = node3;
	else
	    trans.dst_node_key = node2;
	
        // The transition condition is a DBLLiteral whose "Boolean Value" property is "true", with
        // a fresh GUID from metadata. It is wrapped in a DBLEntity whose write metadata uses an
        // ApplicationModule named "UNASSIGNED".
        DBLExpression trueExpr1 = new DBLLiteral(metadata, metadata.getGUID(),"trueExpr1");
        trueExpr1.setProperty("Boolean Value","true");
        DBLEntity dblEntity1 = DBLEntity.get(trueExpr1);
        dblEntity1.setWriteMetadata(MetadataForChanges.getInstance(new ApplicationModule(metadata, "UNASSIGNED", false)));
        trans.listorder = 1;
        trans.dbl_expression_id = dblEntity1;
	trans.asu_transition_arc_points = new ArrayList<TransitionArcPoint>();
	trans.asu_transition_arc_points.add(point1);
	trans.asu_transition_arc_points.add(point2);
	trans.asu_transition_handlers = new ArrayList<TransitionHandler>();
	trans.asu_transition_handlers.add(tHandler);
	
	// The Validate handler goes into the asu_node_handlers list only, not into the name finder
	// built above.
	NodeHandler nHandler = new NodeHandler();
	nHandler.asu_node_event_name = "Validate";
	
	node1.asu_node_vars = new ArrayList<NodeVar>();
	node1.asu_node_vars.add(nvar);
	// The list is created first, and the en_US map entry then holds that same list, so the
	// transition added next is visible through both.
	node1.asu_transitions = new ArrayList<Transition>(); 
	
	node1.asu_transitions_map = new LocalizedHashMap();
	node1.asu_transitions.add(trans);
	node1.asu_transitions_map.put(
                DialogUtil.localeFromString("en_US"), node1.asu_transitions);
	node1.asu_questions = new ArrayList<Question>();
	node1.asu_questions.add(question);
        node1.asu_node_handlers = new ArrayList<NodeHandler>();
	node1.asu_node_handlers.add(nHandler);
        
	chain.asu_chain_handlers = new ArrayList<ChainHandler>();
	chain.asu_chain_handlers.add(handler);
	
	// List order matters: tests index asu_nodes.get(0) and expect Node1 first. Node2 is second,
	// and Node3, when present, is appended third.
	chain.asu_nodes = new ArrayList<Node>();
    chain.asu_nodes.add(node1);
	chain.asu_nodes.add(node2);
        
        // The only entry point starts the dialog at Node1.
        ChainEntrypoint entry = new ChainEntrypoint();
	entry.asu_chain_entrypoint_name = "entry name";
        entry.asu_node_key = node1;
        chain.asu_chain_entrypoints =new ArrayList<ChainEntrypoint>();
        chain.asu_chain_entrypoints.add(entry);
        
	ChainKeyword keyword = new ChainKeyword();
	keyword.the_keyword = "keyword";
        chain.asu_chain_keywords = new ArrayList<ChainKeyword>();
	chain.asu_chain_keywords.add(keyword);
	
	// CallerDialog turns Node3 into a FunctionCall to the chain named "CalledDialog". The first
	// argument passes SessionVar1 to param1, the second passes the constant "SecondParameter" to
	// param2, and return value rv1 lands in SessionVar2.
	if (dialogName.equals("CallerDialog"))
	{
	    FunctionCall fc = new FunctionCall();
	    fc.asu_chain_name = "CalledDialog";
	    fc.asu_function_call_args = new ArrayList<FunctionCallArg>();
	    fc.asu_function_call_retvals = new ArrayList<FunctionCallRetval>();
	    
	    FunctionCallArg fca = new FunctionCallArg();
	    fca.asu_session_var_key = svar1;
	    fca.callee_chain_param_name = "param1";
	    fc.asu_function_call_args.add(fca);
	    // fca now refers to a new object; setting callee_chain_param_name after the add still
	    // takes effect because the list holds that same reference.
	    fca = new FunctionCallArg();
	    fca.the_constant = "SecondParameter";
	    fc.asu_function_call_args.add(fca);
	    fca.callee_chain_param_name = "param2";
	    
	    FunctionCallRetval fcr = new FunctionCallRetval();
	    fcr.asu_chain_retval_name = "rv1";
	    fcr.asu_session_var_key = svar2;
	    fc.asu_function_call_retvals.add(fcr);
	    
            // Node3 takes Node2's design geometry, so the two nodes overlap in the designer.
            node3.asu_node_name = "Node3";
	    node3.asu_node_type_name = "FunctionCall";
	    node3.design_posx = 110;
	    node3.design_posy = 200;
	    node3.design_width = 60;
	    node3.design_height = 38;
            node3.asu_function_call_key = fc;
	    NameFinder nhnf3 = new NameFinder();
	    node3.asu_node_handlers_nf = nhnf3;
	    node3.asu_transitions = new ArrayList<Transition>();
	    node3.asu_transitions_map = new LocalizedHashMap();
            node3.asu_transitions_map.put(
                    DialogUtil.localeFromString("en_US"), node3.asu_transitions);
            
            // Node3 is added both to the node list and, after its transition is built, to the
            // chain's node name finder.
            chain.asu_nodes.add(node3);
	    
	    TransitionArcPoint p1 = new TransitionArcPoint();
	    p1.listorder = 1;
	    p1.point_x = 25;
	    p1.point_y = 30;
	    TransitionArcPoint p2 = new TransitionArcPoint();
	    p2.listorder = 2;
	    p2.point_x = 30;
	    p2.point_y = 45;
	    
	    TransitionHandler th = new TransitionHandler();
	    th.asu_transition_event_name = "Follow";
	    
	    // Node3 gets its own always-true literal transition on to Node2, so every branch path ends
	    // at Node2.
	    Transition tr = new Transition();
	    tr.src_node_key = node3;
	    tr.dst_node_key = node2;
	    DBLExpression trueExpr2 = new DBLLiteral(metadata, metadata.getGUID(),"trueExpr2");
	    trueExpr2.setProperty("Boolean Value","true");
	    DBLEntity dblEntity2 = DBLEntity.get(trueExpr2);
	    dblEntity2.setWriteMetadata(MetadataForChanges.getInstance(new ApplicationModule(metadata, "UNASSIGNED", false)));
	    tr.listorder = 1;
	    tr.dbl_expression_id = dblEntity2;
	    tr.asu_transition_arc_points = new ArrayList<TransitionArcPoint>();
	    tr.asu_transition_arc_points.add(p1);
	    tr.asu_transition_arc_points.add(p2);
	    tr.asu_transition_handlers = new ArrayList<TransitionHandler>();
	    tr.asu_transition_handlers.add(th);
	    
	    node3.asu_transitions.add(tr);
	    
	    chain.asu_nodes_nf.put(node3.asu_node_name, node3);
	}
	
	// JDBCActionNode turns Node3 into an Action node whose single en_US query runs a SQL select
	// through the "SQL" data provider. The ScriptRenderer template loops over the Recordset rows
	// and prints the asuop_user_conv_key field of each row.
	if (dialogName.equals("JDBCActionNode"))
	{
	    ActionQuery jdbcQuery = new ActionQuery();
	    jdbcQuery.query_string = "select * from asuop_user_conv";
	    jdbcQuery.xdp_name = "SQL";
	    jdbcQuery.locale = "en_US";
	    jdbcQuery.asu_action_query_params = new ArrayList<ActionQueryParam>();
	    jdbcQuery.render_class = "com.quaretec.asu.xdp.ScriptRenderer";
	    jdbcQuery.render_template = "Runtime.print(\"\");for (var i = 0; i< Recordset.getRowCount(); i++) { var row = Recordset.getRow(i);Runtime.print(row.getField(\"asuop_user_conv_key\"));} Runtime.print(\"\")";
	    
	    Action jdbcAction = new Action();
	    jdbcAction.asu_action_querys = new ArrayList<ActionQuery>();
	    jdbcAction.asu_action_querys.add(jdbcQuery);
	    
	    
	    jdbcAction.asu_action_querys_map = new LocalizedHashMap();
	    jdbcAction.asu_action_querys_map.put(
                    DialogUtil.localeFromString("en_US"), jdbcQuery);
	    jdbcAction.asu_action_type_name = "Query";
            
	    node3.asu_node_name = "Node3";
	    node3.asu_node_type_name = "Action";
	    node3.asu_action_key = jdbcAction;
	    node3.design_posx = 110;
	    node3.design_posy = 200;
	    node3.design_width = 60;
	    node3.design_height = 38;
	    NameFinder nhnf3 = new NameFinder();
	    node3.asu_node_handlers_nf = nhnf3;
	    node3.asu_transitions = new ArrayList<Transition>();
	    node3.asu_transitions_map = new LocalizedHashMap();
            node3.asu_transitions_map.put(
                    DialogUtil.localeFromString("en_US"), node3.asu_transitions);
	    
        // Added to the node list here and to the name finder after its transition is built.
        chain.asu_nodes.add(node3);
	    
	    TransitionArcPoint p1 = new TransitionArcPoint();
	    p1.listorder = 1;
	    p1.point_x = 25;
	    p1.point_y = 30;
	    TransitionArcPoint p2 = new TransitionArcPoint();
	    p2.listorder = 2;
	    p2.point_x = 30;
	    p2.point_y = 45;
	    
	    TransitionHandler th = new TransitionHandler();
	    th.asu_transition_event_name = "Follow";
	    
	    // Same Node3-to-Node2 transition as in the other branches, with its own DBL literal named
	    // trueExpr4.
	    Transition tr = new Transition();
	    tr.src_node_key = node3;
	    tr.dst_node_key = node2;
	    DBLExpression trueExpr4 = new DBLLiteral(metadata, metadata.getGUID(),"trueExpr4");
	    trueExpr4.setProperty("Boolean Value","true");
	    DBLEntity dblEntity4 = DBLEntity.get(trueExpr4);
	    dblEntity4.setWriteMetadata(MetadataForChanges.getInstance(new ApplicationModule(metadata, "UNASSIGNED", false)));
	    tr.listorder = 1;
	    tr.dbl_expression_id = dblEntity4;
	    tr.asu_transition_arc_points = new ArrayList<TransitionArcPoint>();
	    tr.asu_transition_arc_points.add(p1);
	    tr.asu_transition_arc_points.add(p2);
	    tr.asu_transition_handlers = new ArrayList<TransitionHandler>();
	    tr.asu_transition_handlers.add(th);
	    
	    node3.asu_transitions.add(tr);
	    
	    chain.asu_nodes_nf.put(node3.asu_node_name, node3);
	}
	
	// WebServiceActionNode uses the same Action/Query shape as the JDBC case, but with the
	// "EDialogWebService" data provider and an empty query string.
	if (dialogName.equals("WebServiceActionNode"))
	{
	    ActionQuery jdbcQuery = new ActionQuery();
	    jdbcQuery.query_string = "";
	    jdbcQuery.xdp_name = "EDialogWebService";
	    jdbcQuery.locale = "en_US";
	    jdbcQuery.asu_action_query_params = new ArrayList<ActionQueryParam>();
	    jdbcQuery.render_class = "com.quaretec.asu.xdp.ScriptRenderer";
	    jdbcQuery.render_template = "Runtime.print(\"\");for (var i = 0; i< Recordset.getRowCount(); i++) { var row = Recordset.getRow(i);Runtime.print(row.getField(\"asuop_user_conv_key\"));} Runtime.print(\"\")";
	    
	    Action jdbcAction = new Action();
	    jdbcAction.asu_action_type_name = "Query";
	    jdbcAction.asu_action_querys = new ArrayList<ActionQuery>();
	    jdbcAction.asu_action_querys.add(jdbcQuery);
	    
	    jdbcAction.asu_action_querys_map = new LocalizedHashMap();
	    jdbcAction.asu_action_querys_map.put(
                    DialogUtil.localeFromString("en_US"), jdbcQuery);
            
	    jdbcAction.asu_action_type_name = "Query";
	    node3.asu_node_name = "Node3";
	    node3.asu_node_type_name = "Action";
	    node3.asu_action_key = jdbcAction;
	    node3.design_posx = 110;
	    node3.design_posy = 200;
	    node3.design_width = 60;
	    node3.design_height = 38;
	    NameFinder nhnf3 = new NameFinder();
	    node3.asu_node_handlers_nf = nhnf3;
	    node3.asu_transitions = new ArrayList<Transition>();
	    node3.asu_transitions_map = new LocalizedHashMap();
            node3.asu_transitions_map.put(
                    DialogUtil.localeFromString("en_US"), node3.asu_transitions);
            
            chain.asu_nodes.add(node3);
	    
	    TransitionArcPoint p1 = new TransitionArcPoint();
	    p1.listorder = 1;
	    p1.point_x = 25;
	    p1.point_y = 30;
	    TransitionArcPoint p2 = new TransitionArcPoint();
	    p2.listorder = 2;
	    p2.point_x = 30;
	    p2.point_y = 45;
	    
	    TransitionHandler th = new TransitionHandler();
	    th.asu_transition_event_name = "Follow";
	    
	    // Node3's outgoing transition to Node2, with its own DBL literal named trueExpr5.
	    Transition tr = new Transition();
	    tr.src_node_key = node3;
	    tr.dst_node_key = node2;
	    tr.listorder =1;
	    DBLExpression trueExpr5 = new DBLLiteral(metadata, metadata.getGUID(),"trueExpr5");
	    trueExpr5.setProperty("Boolean Value","true");
	    DBLEntity dblEntity5 = DBLEntity.get(trueExpr5);
	    dblEntity5.setWriteMetadata(MetadataForChanges.getInstance(new ApplicationModule(metadata, "UNASSIGNED", false)));
	    tr.dbl_expression_id = dblEntity5;
	    tr.asu_transition_arc_points = new ArrayList<TransitionArcPoint>();
	    tr.asu_transition_arc_points.add(p1);
	    tr.asu_transition_arc_points.add(p2);
	    tr.asu_transition_handlers = new ArrayList<TransitionHandler>();
	    tr.asu_transition_handlers.add(th);
	    
	    node3.asu_transitions.add(tr);
	    
	    chain.asu_nodes_nf.put(node3.asu_node_name, node3);
	}
	
	// CalledDialog declares return value "rv1", the name its Response handler sets and
	// CallerDialog reads back.
	if (dialogName.equals("CalledDialog"))
	{
	    chain.asu_chain_retvals = new ArrayList<ChainRetval>();
	    ChainRetval crv = new ChainRetval();
		crv.asu_chain_retval_name = "rv1";
	    
	    NameFinder nfrv = new NameFinder();
	    chain.asu_chain_retvals_nf = nfrv;
	    chain.asu_chain_retvals_nf.put(crv.asu_chain_retval_name, crv);
	}
	
	// Each call builds a new object graph, so chains returned by separate calls share no nodes,
	// variables or expressions.
	return chain;
    }
    
    // Create some chains and deploy them
    public static void deployTestChains(ChainManager mgr)
    {
        // Deploys twelve chains: "name" in domain "domain", and eleven others in "Test" whose
        // names tell which flag is off or which extra part newTestChain adds. Each is keyed by a
        // VersionedAltKey of name, domain and a timestamp one second before the call.
        Chain chain = null;
        VersionedAltKey vak = null;
        
        // Create the default TEST chain
        chain = newTestChain("name", "domain", true, true, true, true, true);
        // The key's timestamp is taken separately from chain.deployment_time, which newTestChain
        // set to the current time.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        // Deploys under the key built above.
        mgr.deploy(vak, chain);
        
        chain = newTestChain("AllDialogFlagsEnabled", "Test", true, true, true, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        // The flag arguments run anon, savestate, parking, backbutton, navigation, so false in
        // first place turns off anonymous users.
        chain = newTestChain("AnonymousDisabled", "Test", false, true, true, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        chain = newTestChain("SavestateDisabled", "Test", true, false, true, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        // false in third place turns parking off.
        chain = newTestChain("ParkingDisabled", "Test", true, true, false, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        chain = newTestChain("BackbuttonDisabled", "Test", true, true, true, false, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        chain = newTestChain("NavigationDisabled", "Test", true, true, true, true, false);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        // CallerDialog calls "CalledDialog" by name; testChainManagerSerialize fetches both from
        // the manager after this method runs.
        chain = newTestChain("CallerDialog", "Test", true, true, true, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        // CalledDialog is the only chain deployed here with savestate disabled.
        chain = newTestChain("CalledDialog", "Test", true, false, true, true, true);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        // The last three chains are deployed with navigation disabled.
        chain = newTestChain("DialogWithRelatedBio", "Test", true, true, true, true, false);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        chain = newTestChain("JDBCActionNode", "Test", true, true, true, true, false);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
        
        chain = newTestChain("WebServiceActionNode", "Test", true, true, true, true, false);
        timestamp = new Timestamp(System.currentTimeMillis() - 1000);
        vak = new VersionedAltKey(chain.asu_chain_name,
                chain.asu_deployment_domain_name, timestamp);
        mgr.deploy(vak, chain);
    }
	
    /**
     * Despite the name, builds a full chain of three nodes: Node1 (content, with question, static,
     * script and query contents), Node2 (an Action with a parameterised query) and Node3 (a
     * FunctionCall). It uses bare language locales "en"/"fr" and fills only lists, leaving name
     * finders and localized maps to loadAllNameFinders. Name and domain come from
     * TEST_NAME/TEST_DOMAIN, parking is off and the log level is DEBUG. The chain's vak is set
     * from its name, domain and deployment_time at the end.
     */
    public static Chain createEmptyTestChain()
    {
	Chain chain = new Chain();
	 chain.asu_chain_name = TEST_NAME;
	chain.asu_deployment_domain_name = TEST_DOMAIN;
	chain.deployment_time = new Timestamp(System.currentTimeMillis());
	chain.description = "Description";
	chain.category = "Category";
	chain.navigation_enabled = true;
	chain.parking_enabled = false;
	chain.backbutton_enabled = true;
	chain.completion_time = 123;
	chain.asu_db_log_level_name = "DEBUG";
	chain.savestate_enabled = true;
	chain.user_id = "testuser";
	// Related class type used for this chain; param1 and the return value below map to attributes
	// of it.
	chain.rel_bio_class_type = "asuop_conv_chain";
    
	SessionVar svar1 = new SessionVar();
	svar1.asu_session_var_name = "SessionVar1";
	SessionVar svar2 = new SessionVar();
	svar2.asu_session_var_name = "SessionVar2";
	
	chain.asu_session_vars = new ArrayList<SessionVar>();
	chain.asu_session_vars.add(svar1);
	chain.asu_session_vars.add(svar2);
	
	chain.asu_chain_params = new ArrayList<ChainParam>();
	ChainParam param1 = new ChainParam();
	param1.asu_chain_param_name = "param1";
	param1.asu_chain_bio_attr_name = "bio attr 1";
	chain.asu_chain_params.add(param1);
	
	ChainHandler handler = new ChainHandler();
	handler.asu_chain_event_name = "event";
	handler.handler_source = "source";
        
	// Node2 is an Action node; its Query action is attached later, once action1 is built.
	Node node2 = new Node();
	node2.asu_node_name = "Node2";
	node2.asu_node_type_name = "Action";
	node2.design_posx = 110;
	node2.design_posy = 200;
	node2.design_width = 60;
	node2.design_height = 38;
        
        Node node3 = new Node();
	node3.asu_node_name = "Node3";
	node3.asu_node_type_name = "FunctionCall";
	node3.design_posx = 75;
	node3.design_posy = 150;
	node3.design_width = 60;
	node3.design_height = 38;
	
	// Locales here are language-only ("en", "fr"), unlike the "en_US"/"fr_FR" forms used by
	// newTestChain.
	NavSectionLabel navSecLabel = new NavSectionLabel();
	navSecLabel.locale = "en";
	navSecLabel.asu_nav_section_label = "This is a label";
	
	NavStepDestination navStepDest = new NavStepDestination();
	navStepDest.asu_node_key = node2;
	
	NavStep navStep1 = new NavStep();
	navStep1.listorder = 1;
	navStep1.asu_nav_step_name = "NavStep1";
	navStep1.asu_nav_step_destination_key = navStepDest;
	
	NavSection section = new NavSection();
	section.listorder = 3;
	section.asu_nav_steps = new ArrayList<NavStep>();
	section.asu_nav_steps.add(navStep1);
	section.asu_nav_section_labels = new ArrayList<NavSectionLabel>();
	section.asu_nav_section_labels.add(navSecLabel);
	// No list is created here, so the section goes into whatever list a new Chain already holds.
	chain.asu_nav_sections.add(section);
	
	NodeVar nvar = new NodeVar();
	nvar.asu_node_var_name = "NodeVar1";
	
	AnswerFormAttr afa1 = new AnswerFormAttr();
	afa1.attr_name = "Attribute1";
	afa1.attr_value = "Value1";
	AnswerFormAttr afa2 = new AnswerFormAttr();
	afa2.attr_name = "Attribute2";
	afa2.attr_value = "Value2";
	
	LocaleAnswer localeAns1 = new LocaleAnswer();
	localeAns1.locale = "en";
	localeAns1.answer_text = "This is answer text1";
	LocaleAnswer localeAns2 = new LocaleAnswer();
	localeAns2.locale = "fr";
	localeAns2.answer_text = "This is answer text1 in French";
	
	// Only lists are filled here; the localized answer maps are left to loadAllNameFinders.
	AnswerChoice ansChoice1 = new AnswerChoice();
	ansChoice1.listorder = 1;
	ansChoice1.asu_answer_choice_name = "AnsChoice1";
	ansChoice1.asu_locale_answers = new ArrayList<LocaleAnswer>();
	ansChoice1.asu_locale_answers.add(localeAns1);
	ansChoice1.asu_locale_answers.add(localeAns2);
	
	LocaleAnswer localeAns1b = new LocaleAnswer();
	localeAns1b.locale = "en";
	localeAns1b.answer_text = "This is answer text1b";
	LocaleAnswer localeAns2b = new LocaleAnswer();
	localeAns2b.locale = "fr";
	localeAns2b.answer_text = "This is answer text1b in French";
	
	AnswerChoice ansChoice2 = new AnswerChoice();
	ansChoice2.listorder = 2;
	ansChoice2.asu_answer_choice_name = "AnsChoice2";
	ansChoice2.asu_locale_answers = new ArrayList<LocaleAnswer>();
	ansChoice2.asu_locale_answers.add(localeAns1b);
	ansChoice2.asu_locale_answers.add(localeAns2b);
	
	LocaleDefAns locDefAns1 = new LocaleDefAns();
	locDefAns1.locale = "en";
	locDefAns1.def_answer_value = "This is the local default answer";
	LocaleDefAns locDefAns2 = new LocaleDefAns();
	locDefAns2.locale = "fr";
	locDefAns2.def_answer_value = "This is the local default answer in French";
	
	DefaultAnswer defAns = new DefaultAnswer();
	defAns.asu_answer_choice_key = ansChoice1;
	defAns.asu_locale_def_anss = new ArrayList<LocaleDefAns>();
	defAns.asu_locale_def_anss.add(locDefAns1);
	defAns.asu_locale_def_anss.add(locDefAns2);
	
	QuestionBinding qb = new QuestionBinding();
	qb.asu_session_var_key = svar1;
	
	Question question = new Question();
	question.asu_question_name = "Question1";
	question.is_nullable = false;
	question.dblog_enabled = true;
	question.asu_default_answer_key = defAns;
	question.asu_question_binding_key = qb;
        
	question.asu_answer_choices = new ArrayList<AnswerChoice>();
	question.asu_answer_choices.add(ansChoice1);
	question.asu_answer_choices.add(ansChoice2);
	
	// The answer form is linked to the question after its attributes, the same as in newTestChain.
	ContentAnswerForm caf1 = new ContentAnswerForm();
	caf1.asu_answer_form_type_name = "formTypeName";
	caf1.asu_answer_form_attrs = new ArrayList<AnswerFormAttr>();
	caf1.asu_answer_form_attrs.add(afa1);
	caf1.asu_answer_form_attrs.add(afa2);
        caf1.asu_question_key = question;
	
	NodeContent nodeCont1 = new NodeContent();
	nodeCont1.listorder = 1;
	nodeCont1.asu_content_type_name = "QuestionAnswer";
	nodeCont1.asu_content_answer_form_key = caf1;
	
	// nodeCont2 becomes index 1 of Node1's contents; testNameFinders reads it there and looks up
	// its French entry.
	ContentStatic cStatic1 = new ContentStatic();
	cStatic1.the_content = "Static Content here";
	cStatic1.locale = "en";
	ContentStatic cStatic2 = new ContentStatic();
	cStatic2.the_content = "French Static Content here";
	cStatic2.locale = "fr";
	
	NodeContent nodeCont2 = new NodeContent();
	nodeCont2.listorder = 2;
	nodeCont2.asu_content_type_name = "StaticContent";
	nodeCont2.asu_content_statics = new ArrayList<ContentStatic>();
	nodeCont2.asu_content_statics.add(cStatic1);
	nodeCont2.asu_content_statics.add(cStatic2);
	
	ContentScript cScript1 = new ContentScript();
	cScript1.locale = "en";
	cScript1.the_script = "out.print(\"Hi this is a script\")";
	ContentScript cScript2 = new ContentScript();
	cScript2.locale = "fr";
	cScript2.the_script = "out.print(\"Hi this is a script in french\")";
	
	NodeContent nodeCont3 = new NodeContent();
	nodeCont3.listorder = 3;
	nodeCont3.asu_content_type_name = "Script";
	nodeCont3.asu_content_scripts = new ArrayList<ContentScript>();
	nodeCont3.asu_content_scripts.add(cScript1);
	nodeCont3.asu_content_scripts.add(cScript2);
	
	// The four parameters each take their value from a different source, in listorder 1 to 4:
	// session variable, node variable, chain parameter, then a constant.
	QueryParam queryParam1 = new QueryParam();
	queryParam1.listorder = 1;
	queryParam1.asu_session_var_key = svar1;
	QueryParam queryParam2 = new QueryParam();
	queryParam2.listorder = 2;
	queryParam2.asu_node_var_key = nvar;
	QueryParam queryParam3 = new QueryParam();
	queryParam3.listorder = 3;
	queryParam3.asu_chain_param_key = param1;
	QueryParam queryParam4 = new QueryParam();
	queryParam4.listorder = 4;
	queryParam4.the_constant = "Constant Value";
	
	// Content query; the render template holds a parameter placeholder.
	Query query1 = new Query();
	query1.locale = "en";
	query1.xdp_name = "XDP Name";
	query1.query_string = "SELECT * FROM TABLE";
	query1.render_class = "default";
	query1.render_template = "<%asu:param%>";
	query1.asu_query_params = new ArrayList<QueryParam>();
	query1.asu_query_params.add(queryParam1);
	query1.asu_query_params.add(queryParam2);
	query1.asu_query_params.add(queryParam3);
	query1.asu_query_params.add(queryParam4);
        
	// Action query parameters repeat the same four sources and order as the content query
	// parameters above.
	ActionQueryParam aQueryParam1 = new ActionQueryParam();
	aQueryParam1.listorder = 1;
	aQueryParam1.asu_session_var_key = svar1;
	ActionQueryParam aQueryParam2 = new ActionQueryParam();
	aQueryParam2.listorder = 2;
	aQueryParam2.asu_node_var_key = nvar;
	ActionQueryParam aQueryParam3 = new ActionQueryParam();
	aQueryParam3.listorder = 3;
	aQueryParam3.asu_chain_param_key = param1;
	ActionQueryParam aQueryParam4 = new ActionQueryParam();
	aQueryParam4.listorder = 4;
	aQueryParam4.the_constant = "Constant Value";
	
	ActionQuery aQuery1 = new ActionQuery();
	aQuery1.locale = "en";
	aQuery1.xdp_name = "XDP Name2";
	aQuery1.query_string = "SELECT * FROM TABLE";
	aQuery1.render_class = "default";
	aQuery1.render_template = "<%asu:param%>";
	aQuery1.asu_action_query_params = new ArrayList<ActionQueryParam>();
	aQuery1.asu_action_query_params.add(aQueryParam1);
	aQuery1.asu_action_query_params.add(aQueryParam2);
	aQuery1.asu_action_query_params.add(aQueryParam3);
	aQuery1.asu_action_query_params.add(aQueryParam4);
	
	// The Query action attached to Node2.
	Action action1 = new Action();
	action1.asu_action_type_name = "Query";
	action1.asu_action_querys = new ArrayList<ActionQuery>();
	action1.asu_action_querys.add(aQuery1);
        
	node2.asu_action_key = action1;
	
	// nodeCont4 is added to the query list that a new NodeContent already holds, since no list is
	// created here.
	NodeContent nodeCont4 = new NodeContent();
	nodeCont4.listorder = 4;
	nodeCont4.asu_content_type_name = "Query";
	nodeCont4.asu_querys.add(query1);
	
	Node node1 = new Node();
	node1.asu_node_name = "Node1";
	node1.asu_node_type_name = "Content";
	node1.asu_nav_step_key = navStep1;
	node1.design_posx = 100;
	node1.design_posy = 120;
	node1.design_width = 35;
	node1.design_height = 25;
	node1.asu_node_contents = new ArrayList<NodeContent>();
	node1.asu_node_contents.add(nodeCont1);
	node1.asu_node_contents.add(nodeCont2);
	node1.asu_node_contents.add(nodeCont3);
	node1.asu_node_contents.add(nodeCont4);
	
	TransitionArcPoint point1 = new TransitionArcPoint();
	point1.listorder = 1;
	point1.point_x = 25;
	point1.point_y = 30;
	TransitionArcPoint point2 = new TransitionArcPoint();
	point2.listorder = 2;
	point2.point_x = 30;
	point2.point_y = 45;
	
	TransitionHandler tHandler = new TransitionHandler();
	tHandler.asu_transition_event_name = "Event";
	tHandler.handler_source = "source";
	// Transitions
        if (metadata == null)
            metadata = Metadata.getInstance();
        
        // Transition condition built like the ones in newTestChain: a literal whose "Boolean
        // Value" property is "true", written under the "UNASSIGNED" module.
        DBLExpression trueExpr6 = new DBLLiteral(metadata, metadata.getGUID(),"trueExpr6");
        trueExpr6.setProperty("Boolean Value","true");
        DBLEntity entity = DBLEntity.get(trueExpr6);
        entity.setWriteMetadata(MetadataForChanges.getInstance(new ApplicationModule(metadata, "UNASSIGNED", false)));
        
	// The chain's only transition, Node1 to Node2, stored under locale "en" in Node1's transition
	// list.
	Transition trans = new Transition();
	trans.src_node_key = node1;
	trans.dst_node_key = node2;
	trans.listorder = 1;
	trans.locale = "en";
        trans.dbl_expression_id = entity;
	trans.asu_transition_arc_points = new ArrayList<TransitionArcPoint>();
	trans.asu_transition_arc_points.add(point1);
	trans.asu_transition_arc_points.add(point2);
	trans.asu_transition_handlers = new ArrayList<TransitionHandler>();
	trans.asu_transition_handlers.add(tHandler);
	
	NodeHandler nHandler = new NodeHandler();
	nHandler.asu_node_event_name = "Event";
	nHandler.handler_source = "source";
	
        // Return values of the call on Node3: FuncRetval1 into SessionVar1 and FuncRetval2 into
        // the node variable.
        FunctionCallRetval fretval1 = new FunctionCallRetval();
	fretval1.asu_chain_retval_name = "FuncRetval1";
	fretval1.asu_session_var_key = svar1;
        
	FunctionCallRetval fretval2 = new FunctionCallRetval();
        fretval2.asu_chain_retval_name = "FuncRetval2";
	fretval2.asu_node_var_key = nvar;
	
	// Four call arguments, each naming a callee parameter and giving its value from a different
	// source: node variable, session variable, chain parameter or constant.
	FunctionCallArg funcArg1 = new FunctionCallArg();
	funcArg1.callee_chain_param_name = "CalleeParamName1";
	funcArg1.asu_node_var_key = nvar;
	
	FunctionCallArg funcArg2 = new FunctionCallArg();
	funcArg2.callee_chain_param_name = "CalleeParamName2";
	funcArg2.asu_session_var_key = svar1;
	
        FunctionCallArg funcArg3 = new FunctionCallArg();
	funcArg3.callee_chain_param_name = "CalleeParamName3";
	funcArg3.asu_chain_param_key = param1;
	
	FunctionCallArg funcArg4 = new FunctionCallArg();
	funcArg4.callee_chain_param_name = "CalleeParamName4";
	funcArg4.the_constant = "ConstantValue";
	
	// The called chain "ChainName" is not among the chains deployed by deployTestChains.
	FunctionCall func = new FunctionCall();
	func.asu_chain_name = "ChainName";
	func.asu_function_call_args = new ArrayList<FunctionCallArg>();
	func.asu_function_call_args.add(funcArg1);
	func.asu_function_call_args.add(funcArg2);
	func.asu_function_call_args.add(funcArg3);
	func.asu_function_call_args.add(funcArg4);
        func.asu_function_call_retvals = new ArrayList<FunctionCallRetval>();
	func.asu_function_call_retvals.add(fretval1);
	func.asu_function_call_retvals.add(fretval2);
	node3.asu_function_call_key = func;
	
	node1.asu_node_vars = new ArrayList<NodeVar>();
	node1.asu_node_vars.add(nvar);
	
	node1.asu_transitions = new ArrayList<Transition>(); 
	node1.asu_transitions.add(trans);
	node1.asu_questions = new ArrayList<Question>();
	node1.asu_questions.add(question);
	node1.asu_node_handlers = new ArrayList<NodeHandler>();
	node1.asu_node_handlers.add(nHandler);
	
	chain.asu_chain_handlers = new ArrayList<ChainHandler>();
	chain.asu_chain_handlers.add(handler);
	
	// Node1 must stay first; tests read asu_nodes.get(0) as the node that holds the question and
	// contents.
	chain.asu_nodes = new ArrayList<Node>();
    chain.asu_nodes.add(node1);
	chain.asu_nodes.add(node2);
        chain.asu_nodes.add(node3);
        
        ChainEntrypoint entry = new ChainEntrypoint();
	entry.asu_chain_entrypoint_name = "entry name";
        entry.asu_node_key = node1;
        chain.asu_chain_entrypoints = new ArrayList<ChainEntrypoint>();
        chain.asu_chain_entrypoints.add(entry);
        
        // The exit action wraps a new Action of type "Park" and goes into the exit-action list
        // that a new Chain already holds.
        ChainExitAction cea1 = new ChainExitAction();
        cea1.listorder = 1;
        cea1.exit_action_label = "Exit Action1";
        cea1.asu_action_key = new Action();
        cea1.asu_action_key.asu_action_type_name = "Park";
        chain.asu_chain_exit_actions.add(cea1);
        
	ChainKeyword keyword = new ChainKeyword();
	keyword.the_keyword = "keyword";
	
	chain.asu_chain_keywords = new ArrayList<ChainKeyword>();
	chain.asu_chain_keywords.add(keyword);
	
	ChainRetval retval = new ChainRetval();
	retval.asu_chain_retval_name = "retval";
	retval.asu_chain_bio_attr_name = "attr1";
	
	chain.asu_chain_retvals = new ArrayList<ChainRetval>();
	chain.asu_chain_retvals.add(retval);
        
        // The vak is set here, while chains from newTestChain get their key only when
        // deployTestChains builds one.
        chain.vak = new VersionedAltKey(chain.asu_chain_name,chain.asu_deployment_domain_name,chain.deployment_time);
	return chain;
    }
    
    /**
     * Builds the lookups (name finders, localized maps) from the list data by passing the
     * manager's chain metadata to loadAllNameFinders; tests that look up by name or Locale need
     * this step, so mgr must already be set.
     */
    public Chain createTestChain()
    {
	Chain chain = createEmptyTestChain();
        chain.loadAllNameFinders(mgr.getChainMeta());
	return chain;
    }

    /**
     * Runs before each test: points root at the JVM temp directory, creates its "test"
     * subdirectory (mkdirs does nothing if it exists), and fetches metadata and mgr again.
     */
    protected void setUp()
    {
        root = System.getProperty("java.io.tmpdir");
        new java.io.File(root, "test").mkdirs();
        
        metadata = Metadata.getInstance();
        mgr = (ChainManager)metadata.getManager("ChainManager");
    }
    
    /**
     * Passes as long as all twelve deploy calls return without an exception.
     */
    public void testDeployTestChains()
    {
        deployTestChains(mgr);
    }
        
    /**
     * An unknown name and domain pair must give null, not an exception.
     */
    public void testGetNullChain()
    {
	Chain chn = mgr.getChain("Bad Name","Bad Domain");
	Assert.assertTrue(chn==null);
    }
    
    /**
     * Checks that loadAllNameFinders built both name lookups and locale lookups from the plain
     * lists: NodeVar1 by name on Node1, and the French static text through getContentStatic.
     */
    public void testNameFinders()
    {
	Chain chain = createTestChain();
        
	// Node1's name finder only exists after createTestChain's load step, since
	// createEmptyTestChain never set it.
	NodeVar nvar = (NodeVar)chain.asu_nodes.get(0).asu_node_vars_nf.get("NodeVar1");
	Assert.assertTrue(nvar!=null);
	NodeContent nc = (NodeContent) chain.asu_nodes.get(0).asu_node_contents.get(1);
	Assert.assertTrue(nc!=null);
	boolean good = true;
	ContentStatic sc = null;
	
        try
        {
            // Any exception is swallowed, so a failed lookup shows up as the null assertion below
            // rather than as an error.
            sc = nc.getContentStatic(new Locale("fr",""));
        }
        catch (Exception ex)
        {
        }
        Assert.assertTrue(sc!=null);
        Assert.assertTrue(sc.the_content!=null);
        // Locale("fr","") matches the bare "fr" locale that createEmptyTestChain gave cStatic2.
        Assert.assertTrue(sc.the_content.equals("French Static Content here"));
    }
    
    /**
     * Two chains built from distinct objects with the same names must compare equal, so equality
     * follows the contents and not object identity. Names are set after the adds, which works
     * because the lists hold the same references.
     */
    public void testEquals()
    {
        Chain chn1 = new Chain();
        Node node1 = new Node();
        NodeVar nvar1 = new NodeVar();
        chn1.asu_chain_name = "Chain";
        chn1.asu_nodes.add(node1);
        node1.asu_node_name = "Node";
        node1.asu_node_vars.add(nvar1);
        nvar1.asu_node_var_name = "NodeVar";
        Chain chn2 = new Chain();
        Node node2 = new Node();
        NodeVar nvar2 = new NodeVar();
        chn2.asu_chain_name = "Chain";
        chn2.asu_nodes.add(node2);
        node2.asu_node_name = "Node";
        node2.asu_node_vars.add(nvar2);
        nvar2.asu_node_var_name = "NodeVar";
        
        Assert.assertTrue(chn1.equals(chn2));
    }

    /**
     * Chains must differ when only one has a vak, when their nodes carry different guids, and when
     * one side's node list is null; the last case also requires equals to cope with a null list
     * without throwing.
     */
    public void testEqualsTellsDifferentChainsApart()
    {
        Chain chn1 = new Chain();
        Chain chn2 = new Chain();
        chn1.vak = new VersionedAltKey("Chain", TEST_DOMAIN, null);
        Assert.assertFalse(chn1.equals(chn2));
        chn2.vak = chn1.vak;
        Node node1 = new Node();
        Node node2 = new Node();
        node1.guid = "A";
        node2.guid = "B";
        chn1.asu_nodes.add(node1);
        chn2.asu_nodes.add(node2);
        Assert.assertFalse(chn1.equals(chn2));
        chn2.asu_nodes = null;
        Assert.assertFalse(chn1.equals(chn2));
    }

    /**
     * Two nameless transitions in the same locale must both survive loadAllNameFinders, so loading
     * may not merge entries by name; getTransitions for "en" must then return both.
     */
    public void testLoadKeepsEveryTransitionAndRelationship() throws Exception
    {
        Node node = new Node();
        for (int i = 0; i < 2; i++)
        {
            Transition tr = new Transition();
            tr.locale = "en";
            node.asu_transitions.add(tr);
        }
        node.loadAllNameFinders(mgr.getChainMeta());
        Assert.assertEquals(2, node.getTransitions(new Locale("en")).size());
        // asu_action stands twice in the table tree
        Assert.assertEquals(1, mgr.getChainMeta().getSortedRelationships("asu_action").size());
    }

    /**
     * Before saving, the first locale answer of Node1's first question gets the locale "xx". Save
     * must then throw DialogMetaException; if it returns normally, fail() ends the test, and any
     * other exception type errors it.
     */
    public void testSaveFailsWhenAnAnswerCannotBeSaved()
    {
        Chain chain = createTestChain();
        AnswerChoice choice = (AnswerChoice) ((Question) chain.asu_nodes.get(0).asu_questions.get(0)).asu_answer_choices.get(0);
        ((LocaleAnswer) choice.asu_locale_answers.get(0)).locale = "xx";
        try
        {
            chain.save(mgr);
            fail();
        }
        catch (DialogMetaException e)
        {
        }
    }
    
    /**
     * Serializes createTestChain's chain to XML and writes it to root/test/ChainTest2.xml, the
     * file testChainManagerDeserialize reads. It then deploys the test chains, fetches
     * CallerDialog and CalledDialog back from the manager, and writes their XML to Caller.xml and
     * Callee.xml.
     */
    public void testChainManagerSerialize()
    {
        StringBuffer sb = new StringBuffer();
	
	Chain chain = createTestChain();
	
	chain.serialize(sb);
	String xml= sb.toString();
	
	try
	{
	    FileOutputStream fos = new FileOutputStream(root+"/test/ChainTest2.xml");
	    // getBytes uses the platform default charset, so the file's encoding depends on the JVM
	    // running the test.
	    fos.write(xml.getBytes());
	}
	catch (IOException ioe)
	{
	    throw new RuntimeException(ioe);
	}
        
        deployTestChains(mgr);
	
	// These lookups depend on the deployTestChains call just above.
	Chain caller = mgr.getChain("CallerDialog","Test");
	Chain callee = mgr.getChain("CalledDialog","Test");
	Assert.assertTrue(caller!=null);
	Assert.assertTrue(callee!=null);
        
	StringBuffer sb1 = new StringBuffer();
	StringBuffer sb2 = new StringBuffer();
	caller.serialize(sb1);
	callee.serialize(sb2);
	String callerXML = sb1.toString();
	String calleeXML = sb2.toString();
	Assert.assertTrue(callerXML!=null);
	Assert.assertTrue(calleeXML!=null);
	try
	{
	    FileOutputStream callerFOS = new FileOutputStream(root+"/test/Caller.xml");
	    FileOutputStream calleeFOS = new FileOutputStream(root+"/test/Callee.xml");
	    callerFOS.write(callerXML.getBytes());
	    calleeFOS.write(calleeXML.getBytes());
	}
	catch (IOException ioe)
	{
	    throw new RuntimeException(ioe);
	}
    }
    
    /**
     * Parses ChainTest2.xml, which exists only if testChainManagerSerialize ran earlier with the
     * same temp directory; a missing file ends up as a RuntimeException. The parsed chain is saved
     * under "UNASSIGNED", and its name and domain must match the values createEmptyTestChain used.
     */
    public void testChainManagerDeserialize()
    {
       try
       {
           FileInputStream fis = new FileInputStream(root+"/test/ChainTest2.xml");
           InputSource inputSrc = new InputSource(fis);
           
           Chain chn = new Chain(inputSrc,"UNASSIGNED");
               
           chn.save(mgr, "UNASSIGNED");
               
           Assert.assertTrue(chn.asu_chain_name.equals(TEST_NAME));
           Assert.assertTrue(chn.asu_deployment_domain_name.equals(TEST_DOMAIN));
       }
       catch (Exception e)
       {
           throw new RuntimeException(e);
       }
     }
    
    /**
     * Loads the translator on the metadata singleton, then builds the test chain with its lookups
     * and saves it through mgr; any exception is rethrown as a RuntimeException and fails the
     * test.
     */
    public void testSave()
    {
       try {
		 Metadata.getInstance().loadTranslator();
		 Chain chain = createTestChain();
	     chain.save(mgr);
	 } 
	 catch (Exception e) 
	 {
		throw new RuntimeException(e);
	 }
        
    }
}
