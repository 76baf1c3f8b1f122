/*
 * Tests the dialog calls as the UI framework, scripts, sign-in and the JSP helpers make them.
 * setUp signs in for every test, but it builds the shared data only the first time: a dialog and
 * deployment domain with unique names, and a user whose password and preferences are stored.
 * request turns a query string into a stub servlet request, so the open-dialog commands and the
 * page helpers can read their parameters. The tests rebuild the URL from each command's result and
 * check it, run the refresh script, and follow a scripted conversation node by node.
 */
package com.quaretec.asu.test;

import com.quaretec.asu.extensions.ccf.OpenDefaultDialogInWindow;
import com.quaretec.asu.extensions.ccf.OpenDialogInFrame;
import com.quaretec.asu.extensions.ccf.OpenDialogInWindow;
import com.quaretec.asu.jsp.JSPUtil;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.metadata.ChainTest;
import com.quaretec.asu.scriptable.DialogScriptable;
import com.quaretec.asu.server.ASUAuthenticator;
import com.quaretec.asu.util.DialogInfo;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.ui.model.data.BioBean;
import com.quaretec.shr.ui.view.RuntimeForm;
import com.quaretec.shr.ui.view.RuntimeWidget;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The calls offered to the UI framework, scripts, sign-in and the pages, each made as its caller makes it.
 */
public class DialogFrontEndTest extends ServerSideEpnyTestCase
{
    // A dialog saved in the database under its own deployment domain, and a user who prefers that domain.
    static Chain chain;
    /**
     * These are static because JUnit makes a new instance for each test method; the early return
     * in setUp builds them only once per JVM.
     */
    static String login, userDataId;

    public DialogFrontEndTest(String name)
    {
        super(name);
    }

    public void setUp() throws Exception
    {
        EpnyServiceManagerFactory.getInstance().setSecurityHandle(SSOManager.validate("demo", "demo", false));
        if (chain != null)
            return;
        // The GUID suffixes make the name and domain unique, so the domain holds only this dialog,
        // as testPageHelpersReadSavedDialogs expects.
        chain = ChainTest.newTestChain("I-Dialog-" + new GUID(), "I-Domain-" + new GUID(), true, true, true, true, false);
        // testChainInfoOfStartRequest reads this value back as the completion time.
        chain.completion_time = 42;
        ChainParam fromBio = new ChainParam();
        fromBio.asu_chain_param_name = "userName";
        // This parameter takes its value from the user_name attribute of the bio in scope.
        fromBio.asu_chain_bio_attr_name = "user_name";
        chain.asu_chain_params.add(fromBio);
        ((ChainManager) Metadata.getInstance().getManager("ChainManager")).addChain(chain);

        login = "I-User-" + new GUID();
        userDataId = new GUID().toString();
        // This is the password testAuthenticatorChecksPassword expects to be accepted for the
        // login.
        System.setProperty("asu.user." + login + ".password", "pw-" + login);
        try (Connection con = Metadata.getInstance().createNewMetadataConnection(); Statement st = con.createStatement()) {
            st.execute("INSERT INTO user_data (user_data_id, user_name, locale_name) VALUES ('" + userDataId + "', '" + login + "', 'en_US')");
            // This preference makes the new domain the user's preferred deployment, which
            // getUserPreferredDeployment returns.
            st.execute("INSERT INTO user_pref_instance (user_pref_instance_key, user_data_id, reference_code, user_pref_value) VALUES ('" + new GUID() + "', '" + userDataId + "', 'ref-code-Dialog-Depl-Domain', '"
                    + chain.asu_deployment_domain_name + "')");
            // A global row has no user_data_id and uses the login as its reference code;
            // getPreference(login) returns its value.
            st.execute("INSERT INTO user_pref_instance (user_pref_instance_key, user_data_id, reference_code, user_pref_value) VALUES ('" + new GUID() + "', NULL, '" + login + "', 'global value')");
        }
    }

    // A request to a page with this query string, as the container decodes it.
    static HttpServletRequest request(String query) throws Exception
    {
        // The map keeps the order of the parameters. A pair without '=' gets an empty value, so
        // "c_user_name" becomes c_user_name = "".
        final Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Names and values are URL-decoded the way a container decodes them, so "a%26b=x+y"
            // gives a&b = "x y".
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return (HttpServletRequest) Proxy.newProxyInstance(DialogFrontEndTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // getParameter returns null for a name that is not in the map.
                    if (method.getName().equals("getParameter"))
                        return params.get(args[0]);
                    if (method.getName().equals("getParameterNames"))
                        return Collections.enumeration(params.keySet());
                    // Every other method of the stub returns false if it returns a boolean, and
                    // null otherwise.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    public void testOpenDialogCommandsOpenTheStartPageOfTheDialog() throws Exception
    {
        System.setProperty("web.server", "localhost");
        // The commands build the absolute URL of the page from these two properties.
        System.setProperty("web.port", "8080");
        String name = chain.asu_chain_name, domain = chain.asu_deployment_domain_name;
        // The form's bio is the test user's user_data row; the command passes it on as
        // Inscope_BioRef.
        RuntimeForm form = new RuntimeForm(new BioBean(BioRef.createBioRefFromString("user_data:" + userDataId)), "slot1", 1);

        OpenDefaultDialogInWindow byName = new OpenDefaultDialogInWindow();
        byName.setParameter("dialog", name);
        byName.setParameter("deployment", domain);
        byName.run(request(""), form, null, new HashMap());
        String js = byName.getResult("jsCode");
        assertTrue(js, js.startsWith("window.open('http://localhost:8080/DialogViewer/InvokeDialog.jsp?") && js.endsWith("')"));
        // Removes the "window.open('" prefix and the "')" suffix, which leaves only the URL.
        String url = js.substring("window.open('".length(), js.length() - 2);
        HttpServletRequest page = request(url.substring(url.indexOf('?') + 1));
        assertEquals("start", DialogUtil.getParameter(page, "cmd"));
        assertEquals(name, DialogUtil.getDialogName(page));
        assertEquals(domain, DialogUtil.getParameter(page, "deployment"));
        // The bio ref of the form goes into the URL, so the dialog starts with the user in scope.
        assertEquals("user_data:" + userDataId, DialogUtil.getParameter(page, "Inscope_BioRef"));

        OpenDialogInWindow fromDropdown = new OpenDialogInWindow();
        fromDropdown.setParameter("source_dropdown", "dialogList");
        fromDropdown.setParameter("deployment", domain);
        HashMap params = new HashMap();
        // The data value names the dropdown and then the selected entry; the second element is the
        // dialog name.
        params.put("data", new String[] {"dialogList", name});
        fromDropdown.run(request(""), form, null, params);
        // Choosing the dialog from the dropdown must give exactly the same script as naming it
        // directly.
        assertEquals(js, fromDropdown.getResult("jsCode"));

        OpenDialogInFrame inFrame = new OpenDialogInFrame();
        inFrame.setParameter("target_frame_name", "dialogFrame");
        inFrame.setParameter("deployment", domain);
        params = new HashMap();
        params.put("fieldValue", name);
        inFrame.run(request(""), form, null, params);
        // In a frame, the result is stored under the frame's name and is the bare URL rather than
        // a window.open call.
        assertEquals(url, inFrame.getResult("dialogFrame"));
        // with refresh_screen the page gets the script that refreshes the form's slot when the dialog ends
        inFrame.setParameter("refresh_screen", "true");
        inFrame.run(request(""), form, new RuntimeWidget(new GUID()), params);
        String refreshed = inFrame.getResult("dialogFrame");
        assertTrue(refreshed, refreshed.startsWith(url + "&refreshCode="));
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects(null);
            // The refreshCode parameter is URL-decoded, run as JavaScript, and defines
            // dialogCallbackArgs in the scope.
            cx.evaluateString(scope, DialogUtil.getParameter(request(refreshed.substring(url.length() + 1)), "refreshCode"), "refreshCode", 1, null);
            // The second trigger argument is the form's slot name given when the form was built.
            assertEquals("slot1", Context.toString(cx.evaluateString(scope, "dialogCallbackArgs.targetTriggerArguments[1]", "t", 1, null)));
        } finally {
            Context.exit();
        }
        inFrame.run(request(""), form, new RuntimeWidget(new GUID()), new HashMap());
        // With no fieldValue there is no dialog to open, so the frame is sent to about:blank.
        assertEquals("about:blank", inFrame.getResult("dialogFrame"));
    }

    public void testScriptStartsAndAnswersDialog() throws Exception
    {
        ChainTest.deployTestChains((ChainManager) Metadata.getInstance().getManager("ChainManager"));
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects(null);
            DialogScriptable dialog = new DialogScriptable();
            dialog.defineFunctionProperties(DialogScriptable.js_methods, DialogScriptable.class,
                    ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            // The object is put under the name the script uses; the trace digit for each call
            // shows the node it returns.
            scope.put("DialogService", scope, dialog);
            // the trace has the node each call shows: Node1 asks Question1, Node2 follows it
            Object trace = cx.evaluateString(scope,
                    "function node(c) { return c.get('page').indexOf('Node 2') < 0 ? 1 : 2; }"
                    + "var c = DialogService.start('AllDialogFlagsEnabled', 'Test', '', '', 'en_US', {param1: 'Jordan'}, null);"
                    + "var ref = c.get('ConversationBioRef'); var trace = '' + node(c);"
                    + "c = DialogService.response(ref, {Question1: 'AnsChoice1'}, c.get('response_id')); trace += node(c);"
                    + "c = DialogService.back(ref, {}, c.get('response_id')); trace += node(c);"
                    + "c = DialogService.navigate(ref, 'Node2'); trace += node(c);"
                    + "c = DialogService.respondAndNavigate(ref, 'Node1', {}, c.get('response_id')); trace += node(c);"
                    + "DialogService.park(ref); trace + node(DialogService.unpark(ref));", "test", 1, null);
            // start shows 1, response moves to 2, back returns to 1, navigate to Node2 gives 2,
            // respondAndNavigate to Node1 gives 1, and unpark after park resumes at 1, which gives
            // "121211".
            assertEquals("121211", Context.toString(trace));
        } finally {
            Context.exit();
        }
    }

    public void testAuthenticatorChecksPassword()
    {
        assertTrue(ASUAuthenticator.isAccessAllowed(login, "pw-" + login));
        // The right login with the wrong password is refused, and so is an unknown login with a
        // correct password.
        assertFalse(ASUAuthenticator.isAccessAllowed(login, "demo"));
        assertFalse(ASUAuthenticator.isAccessAllowed("I-Nobody-" + new GUID(), "pw-" + login));
    }

    public void testChainInfoOfStartRequest() throws Exception
    {
        JSPUtil.ChainInfo info = JSPUtil.getChainInfo(request("cmd=start&dialog=" + chain.asu_chain_name
                + "&deployment=" + chain.asu_deployment_domain_name));
        assertEquals(chain.asu_chain_name, info.chainTitle);
        // The completion time set in setUp is read back; for an unknown dialog it is 0 and no
        // exception is thrown.
        assertEquals(42, info.completionTime);
        info = JSPUtil.getChainInfo(request("cmd=start&dialog=I-Unknown&deployment=" + chain.asu_deployment_domain_name));
        assertEquals(0, info.completionTime);
    }

    public void testPageHelpersReadSavedDialogs() throws Exception
    {
        String name = chain.asu_chain_name, domain = chain.asu_deployment_domain_name;
        ArrayList dialogs = DialogUtil.getDialogs(domain);
        // The unique domain makes the count exactly one.
        assertEquals(1, dialogs.size());
        assertEquals(name, ((DialogInfo) dialogs.get(0)).dialogName);
        assertEquals(domain, ((DialogInfo) dialogs.get(0)).deplDomain);
        // An unknown domain gives null, not an empty list.
        assertNull(DialogUtil.getDialogs("I-Unknown"));
        ArrayList names = DialogUtil.getDialogParameterNames(name, domain);
        Collections.sort(names);
        // The names are sorted first, so the check does not depend on the order in which they are
        // returned.
        assertEquals(Arrays.asList("Inscope_BioRef", "param1"), names);

        assertTrue(DialogUtil.isDialogAnonymousUserEnabled(name, domain));
        assertFalse(DialogUtil.isDialogAnonymousUserEnabled(name, "I-Unknown"));
        assertEquals(domain, DialogUtil.getUserPreferredDeployment(login));
        assertEquals("global value", DialogUtil.getPreference(login));

        // c_user_name has no value, and the session id comes from signing in as the test user.
        List header = DialogUtil.getHeaderData(request("Inscope_BioRef=user_data:" + userDataId + "&c_user_name&EpiSessionID="
                + SSOManager.validate(login, "pw-" + login)));
        String label = (String) ((List) header.get(0)).get(0);
        // The first list in the header holds the labels and the second element maps each label to
        // its value; the first label's value is the login.
        assertEquals(login, ((Map) header.get(1)).get(label));
    }
}
