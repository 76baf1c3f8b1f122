/*
 * Runs DialogServiceBean calls that sit outside the plain dialog flow: role-based permission
 * checks, the state returned for a resumed conversation, the operational bio definitions compared
 * against the live database columns, and the rows written to the conversation log tables. Each
 * test logs in as demo in setUp and takes the local DialogService bean. The static helpers
 * newChain and deployFromXML build and deploy fixture chains, and DialogServiceJobsTest reuses
 * them. The log test ties customer ids to rows through the asuop_log_conv, asuop_log_node and
 * asuop_log_question joins.
 */
package com.quaretec.asu.test;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.execution.ASUSession;
import com.quaretec.asu.execution.NodeRenderer;
import com.quaretec.asu.execution.OperationalDataMgr;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainTest;
import com.quaretec.asu.metadata.VersionedAltKey;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.asu.util.DialogsOperationalBios;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.metadata.Bio;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceContext;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.testing.ServerSideEpnyTestCase;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.InputSource;

/**
 * The service's calls for the platform (permissions, dialog state), the operational bio definitions and the
 * conversation log records.
 */
public class DialogOperationalTest extends ServerSideEpnyTestCase
{
    /**
     * Typed as the bean class rather than the interface because isUserAuthorized and
     * getDialogState are called on it directly.
     */
    DialogServiceBean ds = null;

    public DialogOperationalTest(String name)
    {
        super(name);
    }

    /**
     * Validating the demo login sets the security handle, so the service calls in every test run
     * as that user.
     */
    public void setUp() throws Exception
    {
        EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
        esm.setSecurityHandle(SSOManager.validate("demo", "demo", false));
        ds = (DialogServiceBean) esm.getLocalService("DialogService");
    }

    // A fixture chain under a new deployment domain with the given log level.
    static Chain newChain(String dialogName, String logLevel)
    {
        // The "I-" + GUID domain is new on each call, so a fixture never resumes or overwrites
        // another test's deployment of the same dialog name.
        Chain chain = ChainTest.newTestChain(dialogName, "I-" + new GUID(), true, false, true, true, false);
        chain.asu_db_log_level_name = logLevel;
        // deployed before any conversation starts (a conversation resumes the version deployed strictly before it)
        chain.deployment_time = new Timestamp(System.currentTimeMillis() - 1000);
        return chain;
    }

    // Deploys the chain as read from its XML (with its name finders).
    static Chain deployFromXML(Chain chain) throws Exception
    {
        // Serialising and re-parsing means the deployed chain, and the one returned, is the one
        // built from XML. Callers must use the returned object, not the one passed in.
        StringBuffer xml = new StringBuffer();
        chain.serialize(xml);
        chain = new Chain(new InputSource(new StringReader(xml.toString())), "UNASSIGNED");
        ((ChainManager) Metadata.getInstance().getManager("ChainManager")).deploy(chain.vak, chain);
        return chain;
    }

    /**
     * The proxy answers only getAllRolesForCurrentUser and returns null for every other method.
     * The permission is granted through a system property on role I-Role alone, so access comes
     * from the caller's second role. The matching GUID and action pass, while another action or
     * another GUID fail.
     */
    public void testUserAuthorizedThroughRolesOfCaller()
    {
        GUID granted = new GUID();
        System.setProperty("asu.role.I-Role.permissions", granted + ":Execute");
        EpnyServiceContext ctx = (EpnyServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EpnyServiceContext.class},
                (proxy, method, args) -> method.getName().equals("getAllRolesForCurrentUser") ? new String[] {"I-NoRole", "I-Role"} : null);

        assertTrue(ds.isUserAuthorized(ctx, granted, "Execute"));
        assertFalse(ds.isUserAuthorized(ctx, granted, "Edit"));
        assertFalse(ds.isUserAuthorized(ctx, new GUID(), "Execute"));
    }

    public void testDialogStateHoldsParamsVariablesAndReturnValues() throws Exception
    {
        Chain chain = newChain("CalledDialog", "None");
        // Listing rv1 among the chain's return values makes getDialogState report it under
        // ReturnValues.
        chain.asu_chain_retvals.add(chain.asu_chain_retvals_nf.get("rv1"));
        ((ChainManager) Metadata.getInstance().getManager("ChainManager")).deploy(
                new VersionedAltKey(chain.asu_chain_name, chain.asu_deployment_domain_name, chain.deployment_time), chain);
        HashMap params = DialogServiceJobsTest.map("param1", "Jordan");
        params.put("param2", "Smith");
        HashMap content = ds.start(chain.asu_chain_name, chain.asu_deployment_domain_name, "", "", "en_US", params, null);
        BioRef ref = BioRef.createBioRefFromString((String) content.get("ConversationBioRef"));
        ds.response(ref, DialogServiceJobsTest.map("Question1", "AnsChoice2"), DialogServiceJobsTest.id(content));

        // The unit of work is closed right after resuming, before the state is read. The other
        // tests follow the same pattern after resuming.
        ASUSession asuSess = OperationalDataMgr.resumeConversation(ref, null);
        asuSess.getBio().getUnitOfWork().close();
        HashMap state = ds.getDialogState(asuSess);
        // One answer (AnsChoice2 to Question1) is expected in both the return value rv1 and the
        // session variable SessionVar1. Param2 comes straight from the start parameters.
        assertEquals("AnsChoice2", ((Map) state.get("ReturnValues")).get("rv1"));
        assertEquals("Smith", ((Map) state.get("DialogParams")).get("param2"));
        assertEquals("AnsChoice2", ((Map) state.get("DialogVariables")).get("SessionVar1"));
    }

    public void testOperationalBiosMatchTheTablesWritten() throws Exception
    {
        // Column names are lowercased, so tables with the asuop_ prefix are matched whatever case
        // the database reports. Each table maps to its sorted set of columns.
        new DialogsOperationalBios(System.getProperty("application.name")).init();
        Metadata md = Metadata.getInstance();
        Map<String, Set<String>> tables = new TreeMap<String, Set<String>>();
        try (Connection con = md.createNewMetadataConnection();
             ResultSet rs = con.getMetaData().getColumns(null, null, null, null)) {
            while (rs.next())
                if (rs.getString("TABLE_NAME").toLowerCase().startsWith("asuop_"))
                    tables.computeIfAbsent(rs.getString("TABLE_NAME").toLowerCase(), t -> new TreeSet<String>())
                            .add(rs.getString("COLUMN_NAME").toLowerCase());
        }
        // Requiring one known table keeps the loop below from passing when no asuop_ table exists
        // at all.
        assertTrue(tables.containsKey("asuop_chain_step"));
        for (Map.Entry<String, Set<String>> table : tables.entrySet()) {
            Set<String> attributes = new TreeSet<String>();
            Bio bio = md.getBio(table.getKey());
            assertNotNull(table.getKey(), bio);
            // Definitions are space-separated words. For "relationship r ASUOP_LOG_CONV_PK
            // asuop_log_node FK", the "_PK" suffix is dropped and "_key" is appended, giving
            // asuop_log_conv_key. The many-side bio must then define "fieldset FK FOREIGN_KEY
            // asuop_log_conv_key", the column used in the log query joins.
            for (String definition : bio.getDefinitions()) {
                String[] w = definition.split(" ");
                if (w[0].equals("attribute"))
                    attributes.add(w[1]);
                // relationship <name> <ONE>_PK <many bio> <ONE>_FK: the many side holds the one side's key
                if (w[0].equals("relationship"))
                    assertTrue(definition, md.getBio(w[3]).getDefinitions().contains("fieldset " + w[4] + " FOREIGN_KEY "
                            + w[2].substring(0, w[2].length() - 3).toLowerCase() + "_key"));
            }
            // Exact set equality: a column without an attribute fails the test, and so does an
            // attribute without a column.
            assertEquals(table.getKey(), table.getValue(), attributes);
        }
        try { new DialogsOperationalBios().init(); fail(); } // no metadata to define them in
        catch (EpiDialogException e) { assertEquals("EXP_DIALOGS_OPERATIONAL_BIOS_INIT_FAILED", e.getErrorName()); }
    }

    public void testConversationLogRecords() throws Exception
    {
        // A fresh customer id per run makes the WHERE clause below match only this run's rows,
        // even if the database keeps rows from earlier runs.
        Chain chain = deployFromXML(newChain("AllDialogFlagsEnabled", "Conversational"));
        String customer = "I-" + new GUID();
        HashMap content = ds.start(chain.asu_chain_name, chain.asu_deployment_domain_name, "", customer, "en_US",
                DialogServiceJobsTest.map("param1", "Jordan"), null);
        BioRef ref = BioRef.createBioRefFromString((String) content.get("ConversationBioRef"));
        ASUSession asuSess = OperationalDataMgr.resumeConversation(ref, null);
        // Rendering fills the conversation map. Question1's entry carries the answer text that is
        // later expected in the conv_answer column.
        new NodeRenderer(asuSess).render(new HashMap());
        asuSess.getBio().getUnitOfWork().close();
        assertTrue(((String) asuSess.getConversationMap().get("Question1")).indexOf("This is answer text1b") >= 0);
        // After these two steps, answering Question1 and then sending an empty response on Node2,
        // the logged conversation row is expected to have a non-null exit_time.
        content = ds.response(ref, DialogServiceJobsTest.map("Question1", "AnsChoice2"), DialogServiceJobsTest.id(content));
        ds.response(ref, new HashMap(), DialogServiceJobsTest.id(content));

        // Same dialog and another customer, but with log level None. Its conversation must leave
        // no asuop_log_conv row, which is checked by the final rs.next().
        Chain unlogged = deployFromXML(newChain("AllDialogFlagsEnabled", "None"));
        String unloggedCustomer = "I-" + new GUID();
        ds.start(unlogged.asu_chain_name, unlogged.asu_deployment_domain_name, "", unloggedCustomer, "en_US",
                DialogServiceJobsTest.map("param1", "Jordan"), null);

        // The LEFT JOINs keep a node row that has no question, which is why Node2 shows up with a
        // null question_name. Ordering by node_name puts Node1 before Node2.
        try (Connection con = Metadata.getInstance().createNewMetadataConnection();
             PreparedStatement ps = con.prepareStatement("SELECT c.customer_id, c.deployment_domain, c.locale, c.exit_time, "
                     + "n.node_name, q.question_name, q.answer, q.conv_answer FROM asuop_log_conv c "
                     + "LEFT JOIN asuop_log_node n ON n.asuop_log_conv_key = c.asuop_log_conv_key "
                     + "LEFT JOIN asuop_log_question q ON q.asuop_log_node_key = n.asuop_log_node_key "
                     + "WHERE c.customer_id IN (?, ?) ORDER BY n.node_name")) {
            ps.setString(1, customer);
            ps.setString(2, unloggedCustomer);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(customer, rs.getString(1));
            assertEquals(chain.asu_deployment_domain_name, rs.getString(2));
            assertEquals("en_US", rs.getString(3));
            assertNotNull(rs.getTimestamp(4));
            assertEquals("Node1", rs.getString(5));
            assertEquals("Question1", rs.getString(6));
            assertEquals("AnsChoice2", rs.getString(7));
            assertEquals("This is answer text1b", rs.getString(8));
            assertTrue(rs.next());
            assertEquals("Node2", rs.getString(5));
            assertNull(rs.getString(6));
            assertFalse(rs.next()); // nothing for the chain whose log level is "None"
        }
    }
}
