/*
 * Drives the dialog service through conversations in which one dialog chain calls another. Each
 * test checks that every step completes, and the last test also checks what the returned page
 * holds. setUp deploys the test chains, logs in as the demo user and looks up the local
 * DialogService into the shared ds field, which every test then uses. Each conversation begins
 * with start, whose result map supplies the ConversationBioRef string, parsed into a BioRef, and a
 * response_id. Each later response or back call passes the response_id read from the map returned
 * by the call just before it.
 */
package com.quaretec.asu.test;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainEntrypoint;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainTest;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.VersionedAltKey;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.sql.Timestamp;
import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class DialogServiceFunctionCallTest extends ServerSideEpnyTestCase {

    /**
     * Static, so all test instances share it; the test methods log an error through it just before
     * calling fail().
     */
    public static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);

    /// Instance members
    EpnyServiceManager esm = null;
    /**
     * Set by setUp or by either getDialogService helper, and left null if the lookup throws; the
     * first ds call in a test then throws NullPointerException, which fails that test.
     */
    DialogService    ds  = null;

    /**
     * Null until a demo login returns a handle; userId is only read from the handle when it is
     * non-null.
     */
    String securityHandle = null;
    String userId = null;

    public DialogServiceFunctionCallTest (String name) {
        super(name);
    }

    /**
     * The suite does not run this as a test because its name does not start with test. The cast
     * sits outside the try, so a manager of any other type throws ClassCastException to the
     * caller.
     */
    public void getDialogServiceWithoutAuthentication()
    {
        esm = EpnyServiceManagerFactory.getInstance ();
        ( (EpnyServiceManagerServer) esm ).setSuperUserContext ();

        try {
            ds = (DialogService) esm.getLocalService("DialogService");
        } catch (Exception ex) {
        }
    }

    /**
     * Repeats setUp's login and lookup without redeploying the test chains. Exceptions are
     * swallowed, so a login that throws leaves the earlier securityHandle and userId unchanged.
     */
    public void getDialogServiceWithAuthentication()
    {
        esm = EpnyServiceManagerFactory.getInstance();
        try {
            securityHandle = SSOManager.validate("demo", "demo", false);
            if (securityHandle != null) {
                esm.setSecurityHandle(securityHandle);
                userId = SSOManager.getUserID(securityHandle);
            }
        } catch (Exception ex) {
        }

        try {
            ds = (DialogService) esm.getLocalService("DialogService");
        } catch (Exception ex) {
        }
    }

    /**
     * Runs before every test method. Chain deployment comes first and is outside any try, so a
     * deployment error aborts the test before login is attempted. Login and lookup errors are
     * swallowed and only show up later as a null ds.
     */
    public void setUp() {
        esm = EpnyServiceManagerFactory.getInstance();
        com.quaretec.asu.metadata.ChainTest.deployTestChains((com.quaretec.asu.metadata.ChainManager) com.quaretec.shr.metadata.Metadata.getInstance().getManager("ChainManager"));
        try {
            securityHandle = SSOManager.validate("demo", "demo", false);
            if (securityHandle!=null)
            {
                esm.setSecurityHandle(securityHandle);
                userId = SSOManager.getUserID(securityHandle);
            }
        } catch (Exception ex) {
        }

        try {
            ds = (DialogService) esm.getLocalService("DialogService");
        } catch (Exception ex) {
        }
    }

    public void tearDown() {
    }

    /// Utility methods
    private static void cleanUp() throws EpiException {

    }

    /**
     * Passes if start and both responses return without throwing; no result is asserted. Each
     * response answers Question1 with AnsChoice1 and uses the response_id from the map returned
     * just before it.
     */
    public void testCallerToCalledParameterPassing()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("CallerDialog", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            Integer respid = (Integer)contentElements.get("response_id");
            // If the map has no response_id, respid is null and this unboxing throws
            // NullPointerException, which the second catch reports as a failure.
            int response_id = respid.intValue();
            HashMap questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testCallerToCalledParameterPassing");
            fail();
        }
    }

    /**
     * Opens the same way as the test above, then sends two more responses with empty answer maps,
     * each carrying the latest response_id. It passes only if all five service calls return
     * without throwing.
     */
    public void testCalledToCallerRetvalPassing()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("CallerDialog", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            Integer respid = (Integer)contentElements.get("response_id");
            int response_id = respid.intValue();
            HashMap questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            questionAnswers = new HashMap();
            contentElements = ds.response(bioref, questionAnswers, response_id);
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            questionAnswers = new HashMap();
            contentElements = ds.response(bioref, questionAnswers, response_id);
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testCalledToCallerRetvalPassing");
            fail();
        }
    }

    // The caller keeps neither state nor a Back of its own choosing for the called dialog: the called dialog
    // keeps its state, and Back follows the caller (the main dialog), on the page and in back().
    public void testCalledDialogWithOtherSettingsThanCaller() throws Exception
    {
        // A fresh GUID-based domain for each run keeps these two chains apart from the chains that
        // setUp deploys.
        String domain = "I-" + new GUID();
        Chain caller = ChainTest.newTestChain("CallerDialog", domain, true, false, true, true, false);
        Chain called = ChainTest.newTestChain("CalledDialog", domain, true, true, true, false, false);
        ChainManager cm = (ChainManager) Metadata.getInstance().getManager("ChainManager");
        // The deploy key is stamped one second before now, so the version timestamp already lies
        // in the past when start runs below.
        Timestamp deployed = new Timestamp(System.currentTimeMillis() - 1000);
        cm.deploy(new VersionedAltKey(caller.asu_chain_name, domain, deployed), caller);
        cm.deploy(new VersionedAltKey(called.asu_chain_name, domain, deployed), called);

        // Unlike the tests above, this test has no catch blocks, so any exception propagates and
        // fails it directly.
        HashMap c = ds.start("CallerDialog", domain, "", "", "en_US", DialogServiceJobsTest.map("param1", "Jordan"), null);
        BioRef ref = BioRef.createBioRefFromString((String) c.get("ConversationBioRef"));
        c = ds.response(ref, DialogServiceJobsTest.map("Question1", "AnsChoice1"), DialogServiceJobsTest.id(c));
        // After the first answer, the result must contain a back entry before back is called.
        assertTrue(c.containsKey("back"));
        c = ds.back(ref, DialogServiceJobsTest.map("Question1", "AnsChoice2"), DialogServiceJobsTest.id(c));
        // Back, sent with AnsChoice2, must return a page that again renders the Question1 input,
        // named Q_Question1 in the markup.
        assertTrue(((String) c.get("page")).indexOf("name=\"Q_Question1\"") >= 0);

        // the caller calls at once, in the start request
        ((ChainEntrypoint) caller.asu_chain_entrypoints.get(0)).asu_node_key = (Node) caller.asu_nodes_nf.get("Node3");
        // The entrypoint change is made on the caller object deployed above, and there is no new
        // deploy call. The second start runs in the same domain, and its very first page must show
        // the Question1 field.
        c = ds.start("CallerDialog", domain, "", "", "en_US", DialogServiceJobsTest.map("param1", "Jordan"), null);
        assertTrue(((String) c.get("page")).indexOf("name=\"Q_Question1\"") >= 0);
    }

    // JUnit test utilities
    public static Test suite() { return new TestSuite(DialogServiceFunctionCallTest.class); }
    /**
     * Opens the Swing JUnit runner on this class.
     */
    public static void main(String[] theArgs) { TestRunner.main( new String[] { DialogServiceFunctionCallTest.class.getName() }); }
}
