/*
 * Exercises the dialog service's state handling end to end: each test starts a dialog, sends one
 * answer, then reads the stored conversation back to see where session variables were kept. JUnit
 * calls setUp before each test, which deploys the test chains, logs in and looks up the
 * DialogService into the ds field that the tests then use. The conversation is located through the
 * ConversationBioRef string and response_id returned by start, and response needs both. Any
 * exception inside a test, including those it throws on a failed check, is logged and turned into
 * fail().
 */
package com.quaretec.asu.test;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.shr.data.beans.BioService;
import com.quaretec.shr.data.beans.ejb.BioServiceUtil;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.data.bio.BioCollection;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.data.bio.UnitOfWork;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.util.HashMap;

import junit.framework.TestSuite;
import junit.swingui.TestRunner;

public class DialogServiceStateMachineTest extends ServerSideEpnyTestCase
{
	/**
	 * Logger obtained for the DialogServiceBean class rather than this test; both tests write
	 * their failure messages to it.
	 */
	public static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);
	
	/**
	 * State filled by setUp or the getDialogService helpers and read by the test methods; JUnit
	 * runs each test on a fresh instance, so these start as null.
	 */
	EpnyServiceManager esm = null;
	DialogService ds = null;
	String securityHandle = null;
	/**
	 * Set from the validated security handle, and only when login returns a non-null handle.
	 */
	String userId = null;
	
    /**
     * Constructor taking the name of the test case.
     */
    public DialogServiceStateMachineTest(String name)
    {
        super(name);
    }
    
    /**
     * Looks up the service under the super-user context instead of a login; a lookup failure is
     * caught and ignored, leaving ds as it was.
     */
    public void getDialogServiceWithoutAuthentication()
	{
		esm = EpnyServiceManagerFactory.getInstance();
		((EpnyServiceManagerServer )esm).setSuperUserContext();
		try
		{
			ds = (DialogService) esm.getLocalService("DialogService");
		}
		catch (Exception ex)
		{
			
		}
	}
    
    /**
     * Same login and lookup as setUp but without deploying chains; when validate returns null no
     * security handle is set and the service is looked up without one.
     */
    public void getDialogServiceWithAuthentication()
	{
		esm = EpnyServiceManagerFactory.getInstance();
		
		try
		{
			securityHandle = SSOManager.validate("demo", "demo", false);
			
			if( securityHandle != null)
			{
				esm.setSecurityHandle(securityHandle);		
				userId = SSOManager.getUserID(securityHandle);
			}
		}
		catch (Exception ex)
		{
			
		}
		try
		{
			ds = (DialogService) esm.getLocalService("DialogService");
		}
		catch (Exception ex)
		{
			
		}
	}
    
    /**
     * This method must be defined in the test case. This method should populate main local
     * objects with values used by each test method, and perform other initialization chores. 
     * This method is called for each test method execution and should be reset after each test 
     * method is completed.
     */
    public void setUp()
	{
    	esm = EpnyServiceManagerFactory.getInstance();
    	// Deploys the test chains into the ChainManager before any test starts a dialog by name,
    	// such as AllDialogFlagsEnabled or SavestateDisabled.
    	com.quaretec.asu.metadata.ChainTest.deployTestChains((com.quaretec.asu.metadata.ChainManager) com.quaretec.shr.metadata.Metadata.getInstance().getManager("ChainManager"));
    	
		try
		{
			securityHandle = SSOManager.validate("demo", "demo", false);
			
			if( securityHandle != null)
			{
				esm.setSecurityHandle(securityHandle);		
				userId = SSOManager.getUserID(securityHandle);
			}
		}
		catch (Exception ex)
		{
			
		}
		// If the lookup throws, ds stays null and the first call on it in a test raises a
		// NullPointerException, which that test's catch turns into a failure.
		try
		{
			ds = (DialogService) esm.getLocalService("DialogService");
		}
		catch (Exception ex)
		{
			
		}
	} // setUp 
	
    /**
     * This method must be defined in the test case. Typically, local objects used in the test method 
     * during that test, are set to null.
     */
    public void tearDown()
	{
    	// Nothing here
	}
    
    
    /**
	 * Cleanup method.
	 * 
	 * @throws EpiException
	 */
    private static void cleanUp() throws EpiException
    {
    	// Nothing here
    }
    
    public void testDialogWithSavestateEnabled()
	{
		HashMap<String, String>inputParams = new HashMap<String, String>();
		HashMap contentElements = null;
		
		inputParams.put("param1", "Jordan");
		
		try
		{
			// The returned map carries the conversation reference as a string and the response_id
			// that response expects back.
			contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "", "en_US", inputParams, null);		
			
			String convbioref = (String)contentElements.get("ConversationBioRef");
			BioRef bioref = BioRef.createBioRefFromString(convbioref);
			
			Integer respid = (Integer)contentElements.get("response_id");
			int response_id = respid.intValue();
			HashMap<String, String> questionAnswers = new HashMap<String, String>();
			questionAnswers.put("Question1", "AnsChoice1");
			
			// Answers Question1; afterwards the conversation is re-read through a unit of work
			// from the BioService named by the application.name system property.
			contentElements = ds.response(bioref, questionAnswers, response_id);
			BioService bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
			UnitOfWork uow = bioService.getUnitOfWork();
			Bio convBio = uow.fetchBio(bioref);
			
			// With savestate enabled, the first stack frame must hold no session variables while
			// the first conversation chain must hold at least one; each broken rule throws, which
			// the catch below reports as a failure.
			BioCollection frames = (BioCollection)convBio.get("asuop_conv_stack_frames");
			Bio stackframe = frames.elementAt(0);
			BioCollection framesessVars = (BioCollection)stackframe.get("asuop_frame_sess_vars");
			
			if (framesessVars.size() != 0)
			{
				throw new Exception("Session variables exist on the StackFrame when it shouldn't happen on a savestate enabled dialog");				
			}
			
			BioCollection convDialogs = (BioCollection)convBio.get("asuop_conv_chains");
			Bio convdialog = convDialogs.elementAt(0);
			
			BioCollection convdialogsessVars = (BioCollection)convdialog.get("asuop_chain_sess_vars");
			
			if (convdialogsessVars.size() == 0)
			{
				throw new Exception("Session variables do not exist on the Dialog Conversation. There should be one variable set for this dialog");
			}
		}
		catch(EpiDialogException asuex)
		{
			_log.error(asuex);
			fail();
		}
		catch(Exception ex)
		{
			// Reached by the explicit check failures as well as by bad casts or null results from
			// missing map entries, so each such case ends in fail().
			_log.error("EXP_DIALOGS_TEST_EXCEPTION", "Test {0} case failed", 0L, "testDialogWithSavestateEnabled");
			fail();
		}
	}
    
    public void testDialogWithSavestateDisabled()
   	{
   		HashMap<String, String>inputParams = new HashMap<String, String>();
   		HashMap contentElements = null;
   		
   		inputParams.put("param1", "Jordan");
   		
   		try
   		{
   			contentElements = ds.start("SavestateDisabled", "Test", "", "", "en_US", inputParams, null);		
   			
   			String convbioref = (String)contentElements.get("ConversationBioRef");
   			BioRef bioref = BioRef.createBioRefFromString(convbioref);
   			
   			Integer respid = (Integer)contentElements.get("response_id");
   			int response_id = respid.intValue();
   			HashMap<String, String> questionAnswers = new HashMap<String, String>();
   			questionAnswers.put("Question1", "AnsChoice1");
   			
   			contentElements = ds.response(bioref, questionAnswers, response_id);
   			BioService bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
   			UnitOfWork uow = bioService.getUnitOfWork();
   			Bio convBio = uow.fetchBio(bioref);
   			
   			BioCollection frames = (BioCollection)convBio.get("asuop_conv_stack_frames");
   			Bio stackFrame = null;
   			
   			// Looks for the frame whose stack_order is 0; with orders 2, 0, 1 the loop stops at
   			// index 1. If no frame has order 0 the last frame is kept, and with no frames
   			// stackFrame stays null.
   			for (int i = 0; i < frames.size(); i++ )
   			{
   				stackFrame = frames.elementAt(i);
   				int stkOrder = ((Integer)stackFrame.get("stack_order")).intValue();
   				if (stkOrder == 0)
   				{
   					break;
   				}
   			}
   			
   			BioCollection framesessVars = (BioCollection)stackFrame.get("asuop_frame_sess_vars");
   			
   			// The reverse of the enabled case: here the frame must hold session variables.
   			if (framesessVars.size() == 0)
   			{
   				throw new Exception("Session variables do not exist on the StackFrame.");				
   			}
   			
   			BioCollection convDialogs = (BioCollection)convBio.get("asuop_conv_chains");
   			
   			// A conversation without chains passes; only when a chain exists must its session
   			// variables be empty.
   			if (convDialogs.size() > 0)
   			{
   				Bio convdialog = convDialogs.elementAt(0);
   				
   				BioCollection convdialogsessVars = (BioCollection)convdialog.get("asuop_chain_sess_vars");
   				
   				if (convdialogsessVars.size() != 0)
   				{
   					throw new Exception("Session variables exist on the Dialog Conversation. There should be none");
   				}
   			}
   		}
   		catch(EpiDialogException asuex)
   		{
   			_log.error(asuex);
   			fail();
   		}
   		catch(Exception ex)
   		{
   			_log.error("EXP_DIALOGS_TEST_EXCEPTION", "Test {0} case failed", 0L, "testDialogWithSavestateDisabled");
   			fail();
   		}
   	}
	
	
	/**
	 * Defined in the test case to create the suite of test class.
	 */
	public static junit.framework.Test suite()
	{
		// Builds one test per public method whose name starts with test.
		return new TestSuite(DialogServiceStateMachineTest.class);
	}
	
    /**
     * Entry point for the JUnit tests.
     */
    public static void main(String[] theArgs)
    {
    	// Runs the suite in the Swing JUnit runner, located by class name.
    	TestRunner.main(new String[] { DialogServiceStateMachineTest.class.getName() });
    }
    
}
