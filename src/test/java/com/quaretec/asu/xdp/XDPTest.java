/*
 * Runs Query contents and Query action nodes against each external data provider: SQL over the
 * metadata database, the EDialogWebService data source served by a local HTTP server, the RealTime
 * event service and the $nop provider. The static builders assemble dialogs in memory: query fills
 * a Query with a renderer and ordered parameters, node wraps queries and scripts as en_US
 * contents, and chain names the nodes and enters at the first one. start deploys the chain under
 * DOMAIN with the current time and starts it with param1. The shared variable objects are the
 * parameters that queries bind and handlers set.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Action;
import com.quaretec.asu.metadata.ActionQuery;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainEntrypoint;
import com.quaretec.asu.metadata.ChainHandler;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.metadata.ContentScript;
import com.quaretec.asu.metadata.Entity;
import com.quaretec.asu.metadata.LocalizedHashMap;
import com.quaretec.asu.metadata.NameFinder;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeContent;
import com.quaretec.asu.metadata.NodeHandler;
import com.quaretec.asu.metadata.NodeVar;
import com.quaretec.asu.metadata.Query;
import com.quaretec.asu.metadata.QueryParam;
import com.quaretec.asu.metadata.SessionVar;
import com.quaretec.asu.metadata.Transition;
import com.quaretec.asu.metadata.VersionedAltKey;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Query contents and Query action nodes run through each external data provider and renderer. */
public class XDPTest extends ServerSideEpnyTestCase
{
    /**
     * Every chain built here is deployed and started in this domain.
     */
    static final String DOMAIN = "XDPTest";
    /**
     * Prefixed to the short renderer name given to query, for example HTMLTemplateRenderer.
     */
    static final String RENDERERS = "com.quaretec.asu.xdp.";
    /**
     * The same variable objects are listed in every chain and bound by the queries. No handler or
     * script sets SessionVar2, so it binds NULL.
     */
    static final SessionVar SESSION_VAR = new SessionVar(), UNSET_VAR = new SessionVar();
    static final NodeVar NODE_VAR = new NodeVar();
    static final ChainParam CHAIN_PARAM = new ChainParam();
    static
    {
        SESSION_VAR.asu_session_var_name = "SessionVar1";
        UNSET_VAR.asu_session_var_name = "SessionVar2";
        NODE_VAR.asu_node_var_name = "NodeVar1";
        CHAIN_PARAM.asu_chain_param_name = "param1";
    }
    /**
     * Created once per JVM. The synchronized method and the null check stop a second server from
     * starting on later setUp calls.
     */
    static HttpServer webService;

    DialogService ds;

    public XDPTest(String name)
    {
        super(name);
    }

    /** Serves the data source EDialogWebService on a free local port: a record per posted name element. */
    public static synchronized void serveWebService() throws IOException
    {
        if (webService != null)
            return;
        // Port 0 lets the system pick a free port. The property then points the data source at
        // that port, and the context "/" answers any path, including /EDialogWebService.
        webService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webService.createContext("/", exchange -> {
            String posted = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Each name element yields one record, copied unchanged into name and greeting. A post
            // containing <name>Jordan</name><name>Pippen</name> returns two records with the
            // greetings "Hello Jordan" and "Hello Pippen".
            Matcher names = Pattern.compile("<name>([^<]*)</name>").matcher(posted);
            StringBuffer records = new StringBuffer("<records>");
            while (names.find())
                records.append("<record><name>" + names.group(1) + "</name><greeting>Hello " + names.group(1) + "</greeting></record>");
            byte[] answer = records.append("</records>").toString().getBytes("UTF-8");
            // The declared length is the exact byte count of the UTF-8 answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        webService.start();
        System.setProperty("asu.datasource.EDialogWebService.serviceURI",
                           "http://127.0.0.1:" + webService.getAddress().getPort() + "/EDialogWebService");
    }

    /**
     * Runs as the superuser context instead of a login.
     */
    public void setUp() throws Exception
    {
        serveWebService();
        EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
        ((EpnyServiceManagerServer) esm).setSuperUserContext();
        ds = (DialogService) esm.getLocalService("DialogService");
    }

    static LocalizedHashMap enUS(Object localized)
    {
        LocalizedHashMap map = new LocalizedHashMap();
        map.put(DialogUtil.localeFromString("en_US"), localized);
        return map;
    }

    /** A name finder over the entities that follow their names. */
    static NameFinder names(final Object... namesAndEntities)
    {
        // The arguments alternate name and entity. With an odd count, the last name indexes one
        // past the end of the array and throws.
        return new NameFinder() {{
            for (int i = 0; i < namesAndEntities.length; i += 2)
                put((String) namesAndEntities[i], (Entity) namesAndEntities[i + 1]);
        }};
    }

    /** A query whose parameters are session variables, node variables, chain parameters or constants (strings). */
    static Query query(Query q, String xdpName, String queryString, String renderer, String template, Object... params)
    {
        // Parameters bind in the order given. Anything that is not one of the three variable kinds
        // is cast to String and used as a constant.
        q.xdp_name = xdpName;
        q.query_string = queryString;
        q.render_class = RENDERERS + renderer;
        q.render_template = template;
        q.asu_query_params = new ArrayList();
        for (Object p : params)
        {
            QueryParam qp = new QueryParam();
            if (p instanceof SessionVar) qp.asu_session_var_key = (SessionVar) p;
            else if (p instanceof NodeVar) qp.asu_node_var_key = (NodeVar) p;
            else if (p instanceof ChainParam) qp.asu_chain_param_key = (ChainParam) p;
            else qp.the_constant = (String) p;
            q.asu_query_params.add(qp);
        }
        // An action query gets the same list object as its action parameters.
        if (q instanceof ActionQuery)
            ((ActionQuery) q).asu_action_query_params = q.asu_query_params;
        return q;
    }

    /** A node of that type with Query contents and Script contents (strings). */
    static Node node(String name, String type, Object... contents)
    {
        // Each node starts with no handlers or transitions and with NodeVar1 declared. A Query
        // argument becomes a Query content, and any other argument becomes a Script content.
        Node n = new Node();
        n.asu_node_name = name;
        n.asu_node_type_name = type;
        n.asu_node_handlers_nf = names();
        n.asu_node_vars_nf = names(NODE_VAR.asu_node_var_name, NODE_VAR);
        n.asu_questions = new ArrayList();
        n.asu_transitions = new ArrayList();
        n.asu_node_contents = new ArrayList();
        for (Object c : contents)
        {
            NodeContent nc = new NodeContent();
            nc.asu_content_type_name = c instanceof Query ? "Query" : "Script";
            if (c instanceof Query) nc.asu_querys_map = enUS(c);
            else
            {
                ContentScript script = new ContentScript();
                script.the_script = (String) c;
                nc.asu_content_scripts_map = enUS(script);
            }
            n.asu_node_contents.add(nc);
        }
        return n;
    }

    static Chain chain(String name, Node... nodes)
    {
        // Logging is off and anonymous use allowed. The first node is the only entry point, so a
        // dialog starts on nodes[0].
        Chain c = new Chain();
        c.asu_chain_name = name;
        c.asu_deployment_domain_name = DOMAIN;
        c.anonymous_user_enabled = true;
        c.savestate_enabled = true;
        c.asu_db_log_level_name = "None";
        c.asu_session_vars = new ArrayList(Arrays.asList(SESSION_VAR, UNSET_VAR));
        c.asu_session_vars_nf = names(SESSION_VAR.asu_session_var_name, SESSION_VAR, UNSET_VAR.asu_session_var_name, UNSET_VAR);
        c.asu_chain_params = new ArrayList(Arrays.asList(CHAIN_PARAM));
        c.asu_chain_params_nf = names(CHAIN_PARAM.asu_chain_param_name, CHAIN_PARAM);
        c.asu_chain_handlers_nf = names();
        c.asu_chain_exit_actions = new ArrayList();
        c.asu_nodes = new ArrayList<Node>(Arrays.asList(nodes));
        // For nodes (a, b), the array becomes [name of a, a, name of b, b], the layout names
        // expects.
        Object[] named = new Object[2 * nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            named[2 * i] = nodes[i].asu_node_name;
            named[2 * i + 1] = nodes[i];
        }
        c.asu_nodes_nf = names(named);
        ChainEntrypoint entry = new ChainEntrypoint();
        entry.asu_node_key = nodes[0];
        c.asu_chain_entrypoints = new ArrayList(Arrays.asList(entry));
        return c;
    }

    /** Deploys the dialog and starts it with param1; the content elements. */
    HashMap start(Chain c, String param1) throws Exception
    {
        ((ChainManager) Metadata.getInstance().getManager("ChainManager")).deploy(
            new VersionedAltKey(c.asu_chain_name, DOMAIN, new Timestamp(System.currentTimeMillis())), c);
        // Only param1 is passed; it is the chain's single parameter.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(CHAIN_PARAM.asu_chain_param_name, param1);
        return ds.start(c.asu_chain_name, DOMAIN, "agent", "customer", "en_US", params, null);
    }

    public void testJDBCQueryContentBindsEveryParameterKind() throws Exception
    {
        // MERGE on the name key keeps repeated runs from adding duplicate rows.
        Connection con = Metadata.getInstance().createNewMetadataConnection();
        con.createStatement().execute("CREATE TABLE IF NOT EXISTS xdp_player (name VARCHAR(32) PRIMARY KEY, team VARCHAR(32))");
        con.createStatement().execute("MERGE INTO xdp_player KEY(name) VALUES ('Jordan', 'Bulls'), ('Magic', 'Lakers'), "
                                      + "('Bird', 'Celtics'), ('Ewing', 'Knicks'), ('Barkley', 'Suns')");
        con.close();
        // chain parameter, session variable, node variable, constant; the unset variable binds NULL
        Node players = node("Players", "Content", query(new Query(), "SQL",
            "select name from xdp_player where team in (?, ?, ?, ?, ?) order by name", "HTMLTemplateRenderer",
            "<ul><asu:for-each><li><asu:field name=\"name\"/></li></asu:for-each></ul>",
            CHAIN_PARAM, SESSION_VAR, NODE_VAR, "Knicks", UNSET_VAR));
        // The Enter handler sets NodeVar1 to Celtics, and the chain's Initialize handler sets
        // SessionVar1 to Lakers; both values are expected to be set when the query runs.
        NodeHandler enter = new NodeHandler();
        enter.asu_node_event_name = "Enter";
        enter.handler_source = "Node.setVariable(\"NodeVar1\", \"Celtics\")";
        players.asu_node_handlers_nf = names("Enter", enter);
        Chain c = chain("XDPPlayers", players);
        ChainHandler init = new ChainHandler();
        init.asu_chain_event_name = "Initialize";
        init.handler_source = "Dialog.setVariable(\"SessionVar1\", \"Lakers\")";
        c.asu_chain_handlers_nf = names("Initialize", init);

        // The bound teams are Bulls, Lakers, Celtics, Knicks and NULL. That matches Jordan, Magic,
        // Bird and Ewing sorted by name, and excludes Barkley of the Suns.
        String page = (String) start(c, "Bulls").get("page");
        assertTrue(page, page.contains("<ul><li>Bird</li><li>Ewing</li><li>Jordan</li><li>Magic</li></ul>"));
    }

    public void testWebServiceQueryActionSetsVariable() throws Exception
    {
        // Show prints SessionVar1. Ask is an Action node whose Query action posts two names,
        // param1 and the constant Pippen. Its script renderer joins each returned greeting with
        // ';' into SessionVar1.
        Node show = node("Show", "Content", "Out.print(Dialog.getVariable(\"SessionVar1\"))");
        Node ask = node("Ask", "Action");
        ask.asu_action_key = new Action();
        ask.asu_action_key.asu_action_type_name = "Query";
        ask.asu_action_key.asu_action_querys_map = enUS(query(new ActionQuery(), "EDialogWebService",
            "<query><name><asu:param/></name><name><asu:param/></name></query>", "ScriptRenderer",
            "var s = ''; for (var i = 0; i < Recordset.getRowCount(); i++) s += Recordset.getRow(i).getField('greeting') + ';';"
            + "Dialog.setVariable('SessionVar1', s)", CHAIN_PARAM, "Pippen"));
        // The single transition takes Ask to Show, stored as the node's en_US transitions.
        Transition toShow = new Transition();
        toShow.src_node_key = ask;
        toShow.dst_node_key = show;
        toShow.asu_transition_handlers_nf = names();
        ask.asu_transitions.add(toShow);
        ask.asu_transitions_map = enUS(ask.asu_transitions);

        // The param holds & and <. The page must contain it unchanged after it is posted to the
        // service and read back, giving "Hello Jordan & <Co>;Hello Pippen;".
        String page = (String) start(chain("XDPWebService", ask, show), "Jordan & <Co>").get("page");
        assertTrue(page, page.contains("Hello Jordan & <Co>;Hello Pippen;"));
    }

    public void testRealTimeQueryRendersOffer() throws Exception
    {
        // The service switch is global. The finally block turns it off again even when an
        // assertion fails.
        ASUGlobal.setRPServiceEnabled(true);
        ASUGlobal.addRPServiceName(DialogUtil.localeFromString("en_US"), "XDPTestService");
        try
        {
            // The event carries customer bound to param1, an empty note and a title with an
            // escaped ampersand. The expected "[Jordan||Tom & Jerry]" shows the empty value
            // rendered as nothing and the entity decoded.
            Node offers = node("Offers", "Content", query(new Query(), "RealTime",
                "<ProcessEvent><package>XDPTest</package><event>Offer</event>"
                + "<field><name>customer</name><value><asu:param/></value></field><field><name>note</name><value/></field>"
                + "<field><name>title</name><value>Tom &amp; Jerry</value></field></ProcessEvent>", "ScriptRenderer",
                "for (var i = 0; i < Recordset.getRowCount(); i++) { var r = Recordset.getRow(i);"
                + " Out.print('[' + r.getField('customer') + '|' + r.getField('note') + '|' + r.getField('title') + ']') }",
                CHAIN_PARAM));
            String page = (String) start(chain("XDPRealTime", offers), "Jordan").get("page");
            assertTrue(page, page.contains("[Jordan||Tom & Jerry]"));

            // The count covers every field row of XDPTest/Offer events in the table, not only the
            // event sent by this run.
            Connection con = Metadata.getInstance().createNewMetadataConnection();
            ResultSet rs = con.createStatement().executeQuery("select count(*) from rp_event e join rp_event_field f on "
                + "f.rp_event_id = e.rp_event_id where e.rp_package_name = 'XDPTest' and e.rp_event_name = 'Offer'");
            rs.next();
            assertEquals(4, rs.getInt(1));
            con.close();
        }
        finally
        {
            ASUGlobal.setRPServiceEnabled(false);
        }
    }

    public void testNopQueryAndUnknownDataSource() throws Exception
    {
        // The $nop provider with NopRenderer still renders, and the hidden fields begin with the
        // navNode input.
        HashMap out = start(chain("XDPNop", node("Nop", "Content", query(new Query(), "$nop", null, "NopRenderer", null))), "x");
        assertTrue(((String) out.get("frmScriptInputFields")).startsWith("<input type=\"hidden\" name=\"navNode\""));
        try
        {
            // An xdp name that no provider has fails at start with INCORRECT_XDP_DEFN.
            start(chain("XDPUnknown", node("Unknown", "Content", query(new Query(), "NoSuchSource", "", "NopRenderer", null))), "x");
            fail();
        }
        catch (EpiDialogException ede)
        {
            assertEquals("EXP_DIALOGS_INCORRECT_XDP_DEFN", ede.getErrorName());
        }
    }
}
