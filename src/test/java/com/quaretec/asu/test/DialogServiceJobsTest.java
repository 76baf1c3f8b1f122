/*
 * Drives the DialogService operations the way a caller does: start, response, respondAndNavigate,
 * navigate, back, park, list, unpark, sub-dialogs, imported dialogs and failure paths. The small
 * static helpers build request maps and read the ConversationBioRef and response_id out of each
 * returned content map. Each call's response_id must be passed to the next response, so tests
 * thread the content map from step to step. setUp redeploys ChainTest's chains before every test.
 * openSessions counts database sessions to check that failing calls release theirs.
 */
package com.quaretec.asu.test;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.execution.OperationalDataMgr;
import com.quaretec.asu.metadata.AnswerFormAttr;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainTest;
import com.quaretec.asu.metadata.Import;
import com.quaretec.asu.metadata.NavSection;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeContent;
import com.quaretec.asu.metadata.VersionedAltKey;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceContext;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The DialogService jobs run as a caller runs them, on the chains of ChainTest.deployTestChains
 * and on a dialog imported with the Import command.
 */
public class DialogServiceJobsTest extends ServerSideEpnyTestCase
{
	/**
	 * Taken from the service manager in setUp, after the demo login.
	 */
	DialogService ds = null;

	public DialogServiceJobsTest(String name)
	{
		super(name);
	}

	/**
	 * The test chains are deployed again before every test.
	 */
	public void setUp() throws Exception
	{
		ChainTest.deployTestChains((ChainManager) Metadata.getInstance().getManager("ChainManager"));
		EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
		esm.setSecurityHandle(SSOManager.validate("demo", "demo", false));
		ds = (DialogService) esm.getLocalService("DialogService");
	}

	/**
	 * With a null name the map is empty, which is how tests send a response that answers nothing.
	 */
	static HashMap map(String name, String value)
	{
		HashMap m = new HashMap();
		if (name != null)
			m.put(name, value);
		return m;
	}

	private static BioRef ref(HashMap content)
	{
		return BioRef.createBioRefFromString((String) content.get("ConversationBioRef"));
	}

	/**
	 * The id must be returned on the next response or back call. testResponse shows that an id
	 * which has been superseded is rejected.
	 */
	static int id(HashMap content)
	{
		return ((Integer) content.get("response_id")).intValue();
	}

	private static boolean has(HashMap content, String key, String text)
	{
		return ((String) content.get(key)).indexOf(text) >= 0;
	}

	/**
	 * Every start through this helper uses domain "Test", agent "agentJobs" and param1 Jordan. The
	 * park tests list conversations by the same agent.
	 */
	private HashMap start(String dialog, String customerId) throws EpiDialogException
	{
		return ds.start(dialog, "Test", "agentJobs", customerId, "en_US", map("param1", "Jordan"), null);
	}

	/**
	 * The unit of work is closed at once, so a resumed session does not add to the count taken by
	 * openSessions.
	 */
	private static ASUSession resume(BioRef ref) throws Exception
	{
		ASUSession sess = OperationalDataMgr.resumeConversation(ref, System.getProperty("application.name"));
		sess.getBio().getUnitOfWork().close();
		return sess;
	}

	// The sessions open on the database: each unit of work still open holds one.
	private static int openSessions() throws Exception
	{
		try (Connection con = Metadata.getInstance().createNewMetadataConnection();
		     ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The first page offers park but not back. NavigationDisabled yields no navigation entry, an
	 * unknown dialog raises NO_DIALOG_DEFINITION, and starting without param1 raises
	 * PARAM_MISSING.
	 */
	public void testStart() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "");
		assertTrue(has(c, "page", "name=\"Q_Question1\""));
		assertTrue(has(c, "page", "Hi this is a script in English"));
		assertTrue(has(c, "navigation", "Steplabel"));
		assertTrue(c.containsKey("park") && !c.containsKey("back"));
		assertNull(start("NavigationDisabled", "").get("navigation"));
		try { start("NoSuchDialog", ""); fail(); }
		catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_NO_DIALOG_DEFINITION", e.getErrorName()); }
		try { ds.start("AllDialogFlagsEnabled", "Test", "", "", "en_US", new HashMap(), null); fail(); }
		catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_PARAM_MISSING", e.getErrorName()); }
	}

	// an answer form attribute with an ampersand; a navigation section without a label for the locale
	public void testStartRendersAttributesAndChecksNavigationLabels() throws Exception
	{
		// The first attribute of Node1's first answer form gets an ampersand, and the page must
		// still render Question1. Then navigation is switched on and the first navigation section
		// loses its labels, so the next start must raise NAV_SECTION_NOT_FOUND.
		Chain chain = DialogOperationalTest.newChain("AllDialogFlagsEnabled", "None");
		Node node1 = (Node) chain.asu_nodes_nf.get("Node1");
		((AnswerFormAttr) ((NodeContent) node1.asu_node_contents.get(0)).asu_content_answer_form_key.asu_answer_form_attrs.get(0)).attr_value = "Salt & pepper";
		((ChainManager) Metadata.getInstance().getManager("ChainManager")).deploy(
				new VersionedAltKey(chain.asu_chain_name, chain.asu_deployment_domain_name, chain.deployment_time), chain);
		HashMap c = ds.start(chain.asu_chain_name, chain.asu_deployment_domain_name, "", "", "en_US", map("param1", "Jordan"), null);
		assertTrue(has(c, "page", "name=\"Q_Question1\""));
		chain.navigation_enabled = true;
		((NavSection) chain.asu_nav_sections.get(0)).asu_nav_section_labels_map.clear();
		try { ds.start(chain.asu_chain_name, chain.asu_deployment_domain_name, "", "", "en_US", map("param1", "Jordan"), null); fail(); }
		catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_NAV_SECTION_NOT_FOUND", e.getErrorName()); }
	}

	/**
	 * An empty response returns a validation error, the same page and a new response id. After
	 * that, the start's id is refused with INVALID_RESPONSEID, while the new id takes the dialog
	 * to Node 2, where back is offered.
	 */
	public void testResponse() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "");
		BioRef ref = ref(c);
		HashMap v = ds.response(ref, map(null, null), id(c));
		assertTrue(has(v, "validationError", "Question1") && has(v, "page", "name=\"Q_Question1\""));
		try { ds.response(ref, map("Question1", "AnsChoice1"), id(c)); fail(); }
		catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_INVALID_RESPONSEID", e.getErrorName()); }
		c = ds.response(ref, map("Question1", "AnsChoice1"), id(v));
		assertTrue(has(c, "page", "Node 2") && c.containsKey("back"));
	}

	/**
	 * Responding and navigating to Node1 itself redisplays Question1 with AnsChoice2 checked.
	 * Back, with no answers, returns from Node2 to Question1.
	 */
	public void testRespondAndNavigateNavigateBack() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "");
		BioRef ref = ref(c);
		c = ds.respondAndNavigate(ref, "Node1", map("Question1", "AnsChoice2"), id(c));
		assertTrue(has(c, "page", "value=\"AnsChoice2\" checked"));
		c = ds.navigate(ref, "Node2");
		assertTrue(has(c, "page", "Node 2"));
		c = ds.back(ref, map(null, null), id(c));
		assertTrue(has(c, "page", "name=\"Q_Question1\""));
	}

	/**
	 * The parked list is empty before parking. Park ends the page with terminate, the list then
	 * shows the dialog name with the conversation's ref as ParkedSessionKey, and unpark resumes at
	 * Question1 and removes the record.
	 */
	public void testParkListUnpark() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "custJobsPark");
		BioRef ref = ref(c);
		assertEquals("<records></records>", ds.listParkedDialogs("custJobsPark", "agentJobs").get("page"));
		c = ds.park(ref);
		assertTrue(c.containsKey("terminate") && has(c, "page", "parked"));
		c = ds.listParkedDialogs("custJobsPark", "agentJobs");
		assertTrue(has(c, "page", "<DialogName>AllDialogFlagsEnabled</DialogName>"));
		assertTrue(has(c, "page", "<ParkedSessionKey>" + ref.getBioRefString() + "</ParkedSessionKey>"));
		c = ds.unpark(ref);
		assertTrue(has(c, "page", "name=\"Q_Question1\""));
		assertEquals("<records></records>", ds.listParkedDialogs("custJobsPark", "agentJobs").get("page"));
	}

	/**
	 * The caller's answer AnsChoice1 becomes the called dialog's param1, and param2 is the
	 * constant SecondParameter. Two responses finish the called dialog, whose returned AnsChoice2
	 * lands in the caller's SessionVar2. One more empty response completes the caller.
	 */
	public void testSubDialogArgumentsAndReturnValue() throws Exception
	{
		HashMap c = start("CallerDialog", "");
		BioRef ref = ref(c);
		c = ds.response(ref, map("Question1", "AnsChoice1"), id(c));
		ASUSession called = resume(ref);
		assertEquals("CalledDialog", called.getCurrentChain().asu_chain_name);
		assertEquals("AnsChoice1", called.getChainParam("param1"));
		assertEquals("SecondParameter", called.getChainParam("param2"));
		c = ds.response(ref, map("Question1", "AnsChoice2"), id(c));
		c = ds.response(ref, map(null, null), id(c));
		ASUSession caller = resume(ref);
		assertEquals("CallerDialog", caller.getCurrentChain().asu_chain_name);
		assertEquals("AnsChoice2", caller.getSessVar("SessionVar2"));
		assertEquals("complete", ds.response(ref, map(null, null), id(c)).get("complete"));
	}

	/**
	 * Demo.xml is imported from the examples directory and deployed to domain Demo. Its first page
	 * has green checked and a Colour navigation entry, and answering red moves to the Name
	 * question.
	 */
	public void testImportedExample() throws Exception
	{
		Import.main(new String[] { "-file", "examples/Demo.xml" });
		ChainManager.staticDeploy("Demo", "Demo");
		HashMap c = ds.start("Demo", "Demo", "", "", "en_US", new HashMap(), null);
		assertTrue(has(c, "page", "name=\"Q_Colour\" value=\"green\" checked") && has(c, "navigation", "Colour"));
		c = ds.response(ref(c), map("Colour", "red"), id(c));
		assertTrue(has(c, "page", "name=\"Q_Name\""));
	}

	/**
	 * The XML is read from the resource next to this class. Answering Q1 reaches the park action,
	 * which terminates the page and lists the dialog for the customer. Unpark resumes at Q3, and
	 * an empty response then completes the dialog.
	 */
	public void testParkActionNode() throws Exception
	{
		Import.main(new String[] { "-file", new File(getClass().getResource("ImportedPark.xml").toURI()).getPath() });
		ChainManager.staticDeploy("ImportedPark", "Test");
		HashMap c = ds.start("ImportedPark", "Test", "agentJobs", "custJobsImport", "en_US", new HashMap(), null);
		BioRef ref = ref(c);
		assertTrue(has(c, "page", "name=\"Q_Q1\""));
		c = ds.response(ref, map("Q1", "hello"), id(c));
		assertTrue(c.containsKey("terminate"));
		assertTrue(has(ds.listParkedDialogs("custJobsImport", "agentJobs"), "page", "<DialogName>ImportedPark</DialogName>"));
		c = ds.unpark(ref);
		assertTrue(has(c, "page", "name=\"Q_Q3\""));
		assertEquals("complete", ds.response(ref, map(null, null), id(c)).get("complete"));
	}

	/**
	 * Four calls that fail: a response id one past the current one, an unknown node, unpark of a
	 * conversation that is not parked, and a start given this conversation's ref. The open session
	 * count must be the same afterwards.
	 */
	public void testFailedStepsCloseTheirConversation() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "");
		BioRef ref = ref(c);
		int open = openSessions();
		try { ds.response(ref, map("Question1", "AnsChoice1"), id(c) + 1); fail(); } catch (EpiDialogException e) { }
		try { ds.navigate(ref, "NoSuchNode"); fail(); } catch (EpiDialogException e) { }
		try { ds.unpark(ref); fail(); } catch (EpiDialogException e) { }
		try { ds.start("AllDialogFlagsEnabled", "Test", "", "", "en_US", new HashMap(), ref); fail(); } catch (EpiDialogException e) { }
		assertEquals(open, openSessions());
	}

	/**
	 * The step after Question1 is the last one. Deleting the asuop_user_conv row before the
	 * handlers run leaves the save with no row, which must surface as OPT_LOCK_FAILURE.
	 */
	public void testLockFailureOnSaveReachesCaller() throws Exception
	{
		HashMap c = start("AllDialogFlagsEnabled", "");
		final BioRef ref = ref(c);
		c = ds.response(ref, map("Question1", "AnsChoice1"), id(c));
		// another request removes the conversation while this one, the last step, runs its handlers
		DialogServiceBean racing = new DialogServiceBean() {
			// The SQLException is wrapped in an IOException because the override may throw only
			// what the method declares.
			protected boolean processRequestAndFireHandlers(ASUSession s, HashMap a, HashMap o, int id) throws EpiDialogException, IOException {
				try (Connection con = Metadata.getInstance().createNewMetadataConnection()) {
					con.createStatement().executeUpdate("DELETE FROM asuop_user_conv WHERE asuop_user_conv_key = '" + ref.getKeyString() + "'");
				} catch (SQLException e) { throw new IOException(e); }
				return super.processRequestAndFireHandlers(s, a, o, id);
			}
		};
		// This bean is built directly rather than taken from the service manager, so it is given a
		// context whose methods all return null.
		racing.setServiceContext((EpnyServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { EpnyServiceContext.class }, (proxy, method, args) -> null));
		try { racing.response(ref, map(null, null), id(c)); fail(); }
		catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_OPT_LOCK_FAILURE", e.getErrorName()); }
	}
}
