/*
 * Tests importing a chain from XML, loading it through a new ChainManager as a new process would,
 * and exporting it again. A small chain is written to a temporary file and imported through
 * Import.main. Reloads go through freshLoad, so the checks see what the database holds. The checks
 * cover the entity-escaped texts and the expression, version lookup by time, an export that
 * imports back to the same structure, a failed import saving nothing, and a DTD that cannot be
 * found.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.testing.EpnyTestCase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Import command, the ChainManager as a new process loads it from the database, and the export.
 */
public class ImportTest extends EpnyTestCase {
    /**
     * The script has '<', '&&' and a literal '&amp;'. Inside CDATA it must come back character for
     * character, with no unescaping.
     */
    private static final String SCRIPT = "if (a < b && c) x = \"<b>&amp;\";";

    /**
     * One node, Ask, holds static text written as "Salt &amp;lemon", which the parser reads as
     * "Salt &lemon". Its one transition leads from n1 back to n1 under an always-true literal
     * expression and has a Follow handler with the script. The ids c1, n1 and so on are only local
     * names used for references inside the file.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<ch:chain xmlns:ch=\"urn:epiphany-com:asu:chain\" id=\"c1\">"
        + "<ch:asu_chain_name>ImportTest</ch:asu_chain_name><ch:asu_deployment_domain_name>Test</ch:asu_deployment_domain_name>"
        + "<ch:asu_db_log_level_name>None</ch:asu_db_log_level_name>"
        + "<ch:asu_nodes><ch:node id=\"n1\"><ch:asu_node_name>Ask</ch:asu_node_name><ch:asu_node_type_name>Content</ch:asu_node_type_name>"
        + "<ch:asu_node_contents><ch:node_content id=\"nc1\"><ch:listorder>1</ch:listorder><ch:asu_content_type_name>StaticContent</ch:asu_content_type_name>"
        + "<ch:asu_content_statics><ch:content_static id=\"cs1\"><ch:locale>en_US</ch:locale><ch:the_content>Salt &amp;lemon</ch:the_content>"
        + "</ch:content_static></ch:asu_content_statics></ch:node_content></ch:asu_node_contents>"
        + "<ch:asu_transitions><ch:transition id=\"t1\"><ch:src_node_key>n1</ch:src_node_key><ch:dst_node_key>n1</ch:dst_node_key><ch:listorder>1</ch:listorder>"
        + "<ch:dbl_expression_id id=\"x1\"><dbl:literal xmlns:dbl=\"urn:quaretec-com:shr:dbl\" id=\"d1\" name=\"always\">"
        + "<dbl:property name=\"Boolean Value\">true</dbl:property></dbl:literal></ch:dbl_expression_id><ch:locale>en_US</ch:locale>"
        + "<ch:asu_transition_handlers><ch:transition_handler id=\"th1\"><ch:asu_transition_event_name>Follow</ch:asu_transition_event_name>"
        + "<ch:handler_source><![CDATA[" + SCRIPT + "]]></ch:handler_source></ch:transition_handler></ch:asu_transition_handlers>"
        + "</ch:transition></ch:asu_transitions></ch:node></ch:asu_nodes></ch:chain>";

    public ImportTest(String name) {
        super(name);
    }

    private static String write(String xml) throws Exception {
        File file = File.createTempFile("ImportTest", ".xml");
        // The file is removed when the JVM exits, so the tests leave no files behind.
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(xml.getBytes("UTF-8"));
        fos.close();
        return file.getPath();
    }

    /** What a new process gets: a new manager, initialised and loaded from the database. */
    private static ChainManager freshLoad() {
        ChainManager mgr = new ChainManager();
        mgr.init(Metadata.getInstance());
        // Loading with null loads every chain, so the manager does not use any chain objects
        // already cached.
        mgr.load(null);
        return mgr;
    }

    private static Transition transition(Chain chn) {
        return (Transition) chn.asu_nodes.get(0).asu_transitions.get(0);
    }

    private static void assertTexts(Chain chn) throws Exception {
        NodeContent nc = (NodeContent) chn.asu_nodes.get(0).asu_node_contents.get(0);
        // The text is found by its en_US locale and must be the unescaped form of the XML's
        // content.
        assertEquals("Salt &lemon", nc.getContentStatic(new Locale("en", "US")).the_content);
        assertEquals(SCRIPT, ((TransitionHandler) transition(chn).asu_transition_handlers.get(0)).handler_source);
        GUID expr = new GUID(transition(chn).dbl_expression_id.guid);
        // The expression is stored apart from the chain and found by its GUID, so this checks that
        // the import also saved the DBL literal.
        assertEquals("true", Metadata.getInstance().getDBLExpression(expr).getProperty("Boolean Value"));
    }

    /** The serialized chain with deployment time left out and every key replaced by its place of first appearance. */
    private static String withoutKeys(Chain chn) {
        StringBuffer sb = new StringBuffer();
        chn.serialize(sb);
        // Any run of 32 upper-case hex digits counts as a key. Deployment times are removed first,
        // since two versions always differ there.
        Matcher m = Pattern.compile("[0-9A-F]{32}").matcher(sb.toString().replaceAll("<ch:deployment_time>[^<]*", ""));
        HashMap keys = new HashMap();
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Keys are numbered in the order they first appear. For example, keys A, B, A become
            // #0, #1, #0, so two exports compare equal when their references match even though
            // every key differs.
            if (!keys.containsKey(m.group())) keys.put(m.group(), "#" + keys.size());
            m.appendReplacement(out, (String) keys.get(m.group()));
        }
        return m.appendTail(out).toString();
    }

    private static int chainRows() throws Exception {
        Connection con = Metadata.getInstance().createNewMetadataConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM asu_chain");
            rs.next();
            return rs.getInt(1);
        } finally {
            con.close();
        }
    }

    public void testImportTwiceGivesTwoVersionsLoadedFromTheDatabase() throws Exception {
        String file = write(XML);
        Import.main(new String[] { "-file", file });
        // The sleeps keep the two imports at least 20 ms from between, so between falls strictly
        // between the two deployment times.
        Thread.sleep(20);
        long between = System.currentTimeMillis();
        Thread.sleep(20);
        Import.main(new String[] { "-file", file });
        ChainManager mgr = freshLoad();
        Chain latest = mgr.getChain("ImportTest", "Test");
        Chain earlier = mgr.getChainUsingTimestamp("ImportTest", "Test", between);
        // The lookup by time must return the version saved before between, not the latest one.
        assertTrue(earlier.deployment_time.getTime() < between && between < latest.deployment_time.getTime());
        assertTexts(latest);
        assertTexts(earlier);
    }

    public void testExportReimportsAsEqualChain() throws Exception {
        Import.main(new String[] { "-file", write(XML) });
        Chain chn = freshLoad().getChain("ImportTest", "Test");
        StringBuffer export = new StringBuffer();
        chn.serialize(export);
        Import.main(new String[] { "-file", write(export.toString()) });
        Chain again = freshLoad().getChain("ImportTest", "Test");
        // Importing the exported XML creates a newer version and does not replace the one that was
        // exported.
        assertTrue(again.deployment_time.after(chn.deployment_time));
        assertTexts(again);
        assertEquals(withoutKeys(chn), withoutKeys(again));
    }

    public void testImportOfMissingFileFailsAndSavesNothing() throws Exception {
        int before = chainRows();
        try {
            Import.main(new String[] { "-file", "no/such/Chain.xml" });
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().indexOf("no/such/Chain.xml") >= 0);
        }
        // The number of chain rows shows that the failed import wrote nothing.
        assertEquals(before, chainRows());
    }

    public void testChainNamingAnAbsentDTDImports() throws Exception {
        int before = chainRows();
        // The Chain constructor turns off loading of external DTDs, so an unknown DTD name does
        // not stop the import; one new chain row shows the import worked.
        Import.main(new String[] { "-file", write(XML.replace("<ch:chain ", "<!DOCTYPE ch:chain SYSTEM \"absent.dtd\"><ch:chain ")) });
        assertEquals(before + 1, chainRows());
    }

    public void testFullLoadPassesOverATransitionWithoutSourceNode() throws Exception {
        ChainManager mgr = (ChainManager) Metadata.getInstance().getManager("ChainManager");
        Connection con = Metadata.getInstance().createNewMetadataConnection();
        try {
            // This row has only a key and a list order, and no source node.
            con.createStatement().execute("INSERT INTO asu_transition (asu_transition_key, listorder) VALUES ('NoSource', 1)");
            assertNotNull(mgr.loadData(con, null).get("NoSource"));
            // Both loadData overloads, called with null arguments, must still return the row under
            // its key.
            assertNotNull(mgr.loadData(con, null, null, null).get("NoSource"));
        } finally {
            con.createStatement().execute("DELETE FROM asu_transition WHERE asu_transition_key = 'NoSource'");
            con.close();
        }
    }
}
