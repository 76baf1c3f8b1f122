/*
 * Runs the web program in an embedded Jetty server and drives its Main.jsp as a browser form
 * would. setUp imports the example dialog and deploys it, then starts the server on a free port;
 * each test reads the returned page into the shared page field. post copies the hidden fields of
 * the last page into its request, so every post depends on the page fetched just before it. The
 * tests check the page text after each step.
 */
package com.quaretec.asu.jsp;

import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.Import;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web program (src/main/webapp) in a JSP container, asked as a browser asks: the example dialog imported
 * as the README says, then walked through its pages.
 */
public class WebProgramTest extends TestCase
{
	Server server;
	String page;

	public void setUp() throws Exception
	{
		// The example dialog is imported and deployed before the server starts, so the first page
		// request can find it.
		Import.main(new String[] {"-file", "examples/Demo.xml"});
		ChainManager.staticDeploy("Demo", "Demo");
		// Port 0 lets the system choose a free port; url reads the real port back from the
		// connector.
		server = new Server(0);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/DialogViewer");
		// The web program's classes are loaded through the test's class loader first, so the pages
		// and the test use the same classes and the same metadata.
		webApp.setParentLoaderPriority(true);
		webApp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(), new AnnotationConfiguration()});
		server.setHandler(webApp);
		server.start();
	}

	public void tearDown() throws Exception
	{
		server.stop();
	}

	public void testWalkExampleDialog() throws Exception
	{
		get("Main.jsp?cmd=start&dialog=Demo&deployment=Demo");
		// The start page shows the first question, with Next and Park buttons but no Back button.
		assertShows("Which colour do you like best?", "name=\"Q_Colour\"", "Your feedback", "Next</button>", "Park</button>");
		post("response", "&Q_Colour=blue");
		// The second page offers Back, and the 'AsklColour' text is not matched loosely: the
		// quoted node name 'AskColour' must appear on the page.
		assertShows("What is your name?", "name=\"Q_Name\"", "'AskColour'", "Back</button>");
		post("back", "&Q_Name=Ann");
		// Going back keeps the earlier answer, which is shown checked again.
		assertShows("Which colour do you like best?", "value=\"blue\" checked");
		post("response", "&Q_Colour=red");
		// The conversation reference is read from the page before parking, because the park
		// request replaces page. The list page writes & as &amp; inside the href, so the expected
		// link uses that form, and it is decoded back to & for the request.
		String unpark = "Main.jsp?cmd=unpark&amp;parkSessionKey=" + URLEncoder.encode(hidden("ConversationBioRef"), "UTF-8");
		post("park", "");
		assertShows("The dialog has been parked.");
		get("Main.jsp?cmd=ListParkedDialogs");
		assertShows("<a href=\"" + unpark + "\">Demo</a>");
		get(unpark.replace("&amp;", "&"));
		// After unparking, the dialog resumes at the name question with the answer posted with the
		// earlier Back request.
		assertShows("What is your name?", "value=\"Ann\"");
		post("response", "&Q_Name=Ann");
		assertShows("Anything else you want to tell us?");
		post("response", "&Q_Comment=");
		assertShows("The dialog is complete.");
	}

	public void testMessagesOnThePage() throws Exception
	{
		get("Main.jsp");
		// Main.jsp without a cmd shows the missing argument error in the asu-error class.
		assertShows("class=\"asu-error\">Command argument missing");
		get("Main.jsp?cmd=start&dialog=NoSuchDialog&deployment=Demo&locale=en_US");
		assertShows("Dialog definition not found", "Parked dialogs");
		get("Main.jsp?cmd=start&dialog=Demo&deployment=Demo&locale=fr_FR");
		// A French locale changes the page labels, here the title of the parked dialogs list.
		assertShows("Dialogues en attente");
		post("response", "&Q_Colour=green");
		post("response", "&Q_Name=");
		// Leaving Name empty stops the dialog on that page with a French message that names the
		// unanswered question.
		assertShows("class=\"asu-error\">Veuillez r\u00e9pondre \u00e0 ces questions : Name");
	}

	void assertShows(String... texts)
	{
		// The whole page is put in the failure message, so a failed check shows what was returned.
		for (String text : texts)
			assertTrue(page, page.indexOf(text) >= 0);
	}

	void get(String path) throws IOException
	{
		read((HttpURLConnection) url(path).openConnection());
	}

	// posts the form of the last page as its buttons do: its hidden fields, the button's cmd and the answers
	void post(String cmd, String answers) throws IOException
	{
		// Each of the five hidden fields must be present on the last page, because hidden fails
		// the test otherwise; answers must start with '&'.
		StringBuilder form = new StringBuilder("cmd=" + cmd);
		for (String field : new String[] {"navNode", "response_id", "ConversationBioRef", "EpiSessionID", "locale"})
			form.append('&').append(field).append('=').append(URLEncoder.encode(hidden(field), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url("Main.jsp").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream())
		{
			// The answers are appended unencoded, so their values must not contain characters that
			// need URL encoding.
			out.write((form + answers).getBytes("UTF-8"));
		}
		read(c);
	}

	String hidden(String field)
	{
		// The pattern needs the attributes in exactly this order and takes the value up to the
		// next double quote.
		Matcher value = Pattern.compile("type=\"hidden\" name=\"" + field + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, value.find());
		return value.group(1);
	}

	URL url(String path) throws IOException
	{
		return new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/DialogViewer/" + path);
	}

	void read(HttpURLConnection c) throws IOException
	{
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		page = new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
