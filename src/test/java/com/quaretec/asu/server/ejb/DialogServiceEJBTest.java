/*
 * Tests the dialog service inside an embedded OpenEJB container. One test uses the remote home
 * interface and the other uses the factory's wrapper; each starts the same test dialog and answers
 * its first question. setUp deploys the test chains, signs in the demo user and prepares the start
 * parameter and the answer. The conversation reference and response id from one call are passed
 * into the next call. A start made with an empty user context must fail with an authentication
 * error.
 */
package com.quaretec.asu.server.ejb;

import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyUserContext;
import com.quaretec.shr.sf.util.EpnyUserContextImpl;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.exceptions.EpiSecurityException;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The dialog service in the embedded EJB container (META-INF/ejb-jar.xml): through its home and remote interface,
 * and through the factory's wrapper.
 */
public class DialogServiceEJBTest extends ServerSideEpnyTestCase
{
	EpnyServiceManager esm = null;
	EpnyUserContext userContext = null;
	HashMap inputParams = new HashMap();
	HashMap answers = new HashMap();

	public DialogServiceEJBTest(String name)
	{
		super(name);
	}

	public void setUp() throws Exception
	{
		// This must be set before any InitialContext is created, so lookups go to the embedded
		// container.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		com.quaretec.asu.metadata.ChainTest.deployTestChains((com.quaretec.asu.metadata.ChainManager) com.quaretec.shr.metadata.Metadata.getInstance().getManager("ChainManager"));
		esm = EpnyServiceManagerFactory.getInstance();
		// The service manager's user context is read only after this sign-in, so it carries the
		// signed-in demo user.
		esm.setSecurityHandle(SSOManager.validate("demo", "demo", false));
		userContext = esm.getUserContext();
		inputParams.put("param1", "Jordan");
		// Answering AnsChoice1 to Question1 moves the AllDialogFlagsEnabled dialog from its first
		// node to Node 2.
		answers.put("Question1", "AnsChoice1");
	}

	public void testStartAndResponseThroughHome() throws Exception
	{
		DialogService ejb = ((DialogServiceHome) new InitialContext().lookup("DialogServiceRemoteHome")).create();

		// the remote interface forwards its slots in the bean's order: dialog name, deployment domain, agent, customer, locale
		HashMap contentElements = ejb.start(userContext, "AllDialogFlagsEnabled", "Test", "", "", "en_US", inputParams, null);
		assertFirstNode(contentElements);
		// The conversation reference comes back as a string and must be parsed into a BioRef; the
		// response id must be the one returned by the previous call.
		contentElements = ejb.response(userContext, BioRef.createBioRefFromString((String) contentElements.get("ConversationBioRef")), answers, ((Integer) contentElements.get("response_id")).intValue());
		assertTrue(((String) contentElements.get("page")).indexOf("Static Content here - Node 2") >= 0);

		try
		{
			// A new user context without a sign-in is rejected, and the error name tells which
			// check failed.
			ejb.start(new EpnyUserContextImpl(), "AllDialogFlagsEnabled", "Test", "", "", "en_US", inputParams, null);
			fail();
		}
		catch (EpiSecurityException ese)
		{
			assertEquals("EXP_SF_USER_NOT_AUTHENTICATED", ese.getErrorName());
		}
	}

	public void testStartAndResponseThroughWrapper() throws Exception
	{
		DialogServiceEJBServiceFactory factory = new DialogServiceEJBServiceFactory();
		// The service is found by this name, so it must match the name under which the bean is
		// deployed.
		factory.setServiceName("DialogService");
		com.quaretec.asu.server.DialogService ds = (com.quaretec.asu.server.DialogService) factory.createEJBService(null);

		HashMap contentElements = ds.start("AllDialogFlagsEnabled", "Test", "", "", "en_US", inputParams, null);
		assertFirstNode(contentElements);
		contentElements = ds.response(BioRef.createBioRefFromString((String) contentElements.get("ConversationBioRef")), answers, ((Integer) contentElements.get("response_id")).intValue());
		assertTrue(((String) contentElements.get("page")).indexOf("Static Content here - Node 2") >= 0);
		// Releases what the wrapper holds for this service.
		ds.cleanup();
	}

	private static void assertFirstNode(HashMap contentElements)
	{
		String page = (String) contentElements.get("page");
		// The first node shows static content that does not include "Node 2".
		assertTrue(page.indexOf("Static Content here") >= 0 && page.indexOf("Node 2") < 0);
	}
}
