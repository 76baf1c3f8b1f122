/*
 * Checks forward and backward navigation in the dialog service against the chains that setUp
 * deploys. The cases are: answering the first question, submitting no answers, and going back with
 * the back button enabled and disabled. Each test starts a conversation, takes the
 * ConversationBioRef and response_id from the returned map, and passes the latest response_id into
 * the next response or back call. Tests that expect the service to refuse a step count an
 * EpiDialogException as success. Any other exception counts as failure, including the marker
 * exception thrown when the refused call returns normally.
 */
package com.quaretec.asu.test;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class DialogServiceNextAndPreviousTest extends ServerSideEpnyTestCase {

    /**
     * Static logger shared by every instance; each test writes to it before calling fail().
     */
    public static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);

    /// Instance members
    EpnyServiceManager esm = null;
    /**
     * Stays null when the service lookup throws, and each test's first ds call then throws
     * NullPointerException, which ends in fail().
     */
    DialogService    ds  = null;

    /**
     * Assigned only by a demo login; userId is fetched only when the handle is non-null.
     */
    String securityHandle = null;
    String userId = null;

    public DialogServiceNextAndPreviousTest (String name) {
        super(name);
    }

    /**
     * Not picked up by the suite, since its name lacks the test prefix. The cast happens outside
     * the try, so a manager of another type throws ClassCastException to the caller.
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
     * Same login and lookup as setUp, but without deploying chains. A login that throws leaves
     * securityHandle and userId as they were.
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
     * Called before each test method. deployTestChains runs unguarded, so a deployment error
     * aborts the test. Login and lookup failures are swallowed, leaving ds null.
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
     * Passes if start and one answered response return without throwing; the response_id read at
     * the end is never checked.
     */
    public void testNextNodeWithAllAnswers()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);

            Integer respid = (Integer)contentElements.get("response_id");
            int response_id = respid.intValue();
            HashMap questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            questionAnswers.clear();
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testNextNodeWithAllAnswers");
            fail();
        }
    }

    /**
     * Sends an empty answer map and expects the result to carry a non-empty validationError.
     */
    public void testNextNodeWithIncompleteAnswers()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);

            Integer respid = (Integer)contentElements.get("response_id");
            int response_id = respid.intValue();
            // No answers are supplied, so a validation error is expected
            HashMap questionAnswers = new HashMap();
            contentElements = ds.response(bioref, questionAnswers, response_id);
            String validErrorMsg = (String)contentElements.get("validationError");
            // A null or an empty message both count as missing. The Exception thrown here is not
            // an EpiDialogException, so it reaches the second catch and fails the test.
            if (validErrorMsg==null||(validErrorMsg!=null&&validErrorMsg.length()==0))
                throw new Exception("Should not reach this point at all");
        }
        catch(EpiDialogException asuex)
        {
            // An EpiDialogException from start or response is logged and the test passes, so a
            // service that rejects the empty answers by throwing is also accepted.
            _log.error(asuex);
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testNextNodeWithIncompleteAnswers");
            fail();
        }
    }

    /**
     * After answering Question1, this test calls back with an empty answer map. It passes if back
     * returns without throwing.
     */
    public void testBackBackbuttonEnabled()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);

            Integer respid = (Integer)contentElements.get("response_id");
            int response_id = respid.intValue();
            HashMap questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            questionAnswers.clear();
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            contentElements = ds.back(bioref,questionAnswers,response_id);
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testBackBackbuttonEnabled");
            fail();
        }
    }

    /**
     * Runs the same steps on the BackbuttonDisabled chain, where back must throw
     * EpiDialogException.
     */
    public void testBackBackbuttonDisabled()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("BackbuttonDisabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);

            Integer respid = (Integer)contentElements.get("response_id");
            int response_id = respid.intValue();
            HashMap questionAnswers = new HashMap();
            questionAnswers.put("Question1","AnsChoice1");
            contentElements = ds.response(bioref, questionAnswers, response_id);
            questionAnswers.clear();
            respid = (Integer)contentElements.get("response_id");
            response_id = respid.intValue();
            contentElements = ds.back(bioref,questionAnswers,response_id);
            // Reached only if back returned normally. This plain Exception lands in the second
            // catch and fails the test.
            throw new Exception("Should not reach this point at all");
        }
        catch(EpiDialogException asuex)
        {
            // Any EpiDialogException in the block ends the test as passed, including one thrown by
            // start or response.
            _log.error(asuex);
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testBackBackbuttonDisabled");
            fail();
        }
    }

    /**
     * Collects the public test methods of this class; the getDialogService helpers are not among
     * them.
     */
    public static Test suite() { return new TestSuite(DialogServiceNextAndPreviousTest.class); }
    public static void main(String[] theArgs) { TestRunner.main( new String[] { DialogServiceNextAndPreviousTest.class.getName() }); }
}
