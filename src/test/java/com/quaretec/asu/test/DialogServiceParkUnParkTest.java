/*
 * Exercises parking and unparking of dialog conversations, both for a logged-in user and for a
 * super-user context without a login. It also covers the cases the service must refuse. setUp
 * deploys the test chains, logs in as demo and looks up DialogService into ds; some tests call a
 * getDialogService helper to redo that setup before they start. Each test starts a conversation
 * and parses the ConversationBioRef from the result into the BioRef that park and unpark take.
 * Refusal tests count an EpiDialogException as success and fail on any other exception, including
 * their own marker exception thrown when the refused call returns.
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

public class DialogServiceParkUnParkTest extends ServerSideEpnyTestCase {

    /**
     * One static logger serves all instances; failed tests log through it before fail().
     */
    public static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);

    /// Instance members
    EpnyServiceManager esm = null;
    /**
     * Replaced whenever a getDialogService helper runs; if a lookup throws, ds keeps its previous
     * value or stays null.
     */
    DialogService    ds  = null;

    /**
     * Written by every login attempt; null when validate returned no handle.
     */
    String securityHandle = null;
    String userId = null;

    public DialogServiceParkUnParkTest(String name) { super(name); }

    /**
     * Called from a test body after setUp has already run. The cast is outside the try, so it can
     * throw ClassCastException into the test.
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
     * Redoes setUp's demo login and service lookup, minus chain deployment. A login that throws
     * keeps the earlier handle and userId.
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
     * Executed ahead of every test. Only chain deployment can abort it, because login and lookup
     * exceptions are swallowed.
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

    public void tearDown() { }

    /// Utility methods
    private static void cleanUp() throws EpiException {

    }

    /**
     * Park followed by unpark on the same conversation; both must return without throwing.
     */
    public void testParkDialogWithAuthUser()
    {
        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            contentElements = ds.park(bioref);
            contentElements = ds.unpark(bioref);
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testParkDialogWithAuthUser");
            fail();
        }
    }

    /**
     * Runs after setUp, so the demo login has already happened. The helper then fetches the
     * manager again and sets the super-user context before looking up the service.
     */
    public void testParkDialogWithAnonymousUser()
    {
        // Get service in the super user context without logging in.
        getDialogServiceWithoutAuthentication();

        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            contentElements = ds.park(bioref);
            contentElements = ds.unpark(bioref);
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
            fail();
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testParkDialogWithAnonymousUser");
            fail();
        }
    }

    /**
     * Parks the same conversation twice, and the second park must throw EpiDialogException. The
     * helper call repeats the login that setUp already performed.
     */
    public void testParkAParkedDialogWithAuthUser()
    {
        getDialogServiceWithAuthentication();

        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            contentElements = ds.park(bioref);
            contentElements = ds.park(bioref);
            // Only reached if the second park returned. This plain Exception goes to the second
            // catch and fails the test.
            throw new Exception("Should not reach this point at all");
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testParkAParkedDialogWithAuthUser");
            fail();
        }
    }

    /**
     * Runs park, unpark and then a second unpark, which must throw EpiDialogException. An
     * EpiDialogException from start, park or the first unpark also counts as a pass.
     */
    public void testUnparkAnUnparkedDialogWithAuthUser()
    {
        getDialogServiceWithAuthentication();

        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            contentElements = ds.park(bioref);
            contentElements = ds.unpark(bioref);
            contentElements = ds.unpark(bioref);
            throw new Exception("Should not reach this point at all");
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testUnparkAnUnparkedDialogWithAuthUser");
            fail();
        }
    }

    /**
     * Starts the ParkingDisabled chain, whose first park must throw EpiDialogException.
     */
    public void testUnparkableDialog()
    {
        getDialogServiceWithAuthentication();

        HashMap inputParams = new HashMap();
        HashMap contentElements = null;

        inputParams.put("param1","Jordan");

        try
        {
            contentElements = ds.start("ParkingDisabled", "Test", "", "","en_US", inputParams, null);
            String convbioref = (String)contentElements.get("ConversationBioRef");
            BioRef bioref  = BioRef.createBioRefFromString(convbioref);
            contentElements = ds.park(bioref);
            // Thrown when park was not refused; the second catch turns it into a failure.
            throw new Exception("Should not reach this point at all");
        }
        catch(EpiDialogException asuex)
        {
            _log.error(asuex);
        }
        catch(Exception ex)
        {
            _log.error("EXP_DIALOGS_TEST_EXCEPTION","Test {0} case failed", Long.valueOf(0), "testUnparkableDialog");
            fail();
        }
    }

    /**
     * Builds the suite from this class's public test methods.
     */
    public static Test suite() { return new TestSuite(DialogServiceParkUnParkTest.class); }
    public static void main(String[] theArgs) { TestRunner.main( new String[] { DialogServiceParkUnParkTest.class.getName() }); }
}
