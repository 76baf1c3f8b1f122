/*
 * Holds one version of a dialog chain: its settings in public fields, its child entities in lists,
 * and name finders over five of those lists. A chain is either built by code through the
 * no-argument constructor or read from its XML form. Reading parses the XML, turns it into
 * entities with init, sets the references that pointed forward in the document, then builds the
 * name finders and the versioned key. save writes the whole chain once, as a new version stamped
 * with the current time, inside one transaction. serialize writes it back to XML under the ch:
 * prefix.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.util.sql.SQLFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Chain extends Entity {
   public String    asu_chain_name;
   public String    asu_deployment_domain_name;
   public Timestamp deployment_time;
   public String    description;
   public String    category;
   public boolean   navigation_enabled;
   public boolean   parking_enabled;
   public boolean   backbutton_enabled;
   public boolean   savestate_enabled;
   public boolean   anonymous_user_enabled;
   public int       completion_time;
   public String    asu_db_log_level_name; // "None", "Basic" or "Conversational"
   public String    user_id;
   public String    rel_bio_class_type;

   public ArrayList       asu_session_vars;
   public ArrayList       asu_chain_params;
   public ArrayList       asu_chain_retvals;
   public ArrayList       asu_chain_handlers;
   public ArrayList       asu_chain_keywords;
   public ArrayList       asu_nav_sections;
   public ArrayList       asu_chain_entrypoints; // get(0) is the entry
   public ArrayList<Node> asu_nodes;
   public ArrayList       asu_chain_exit_actions;

   /**
    * In the XML constructor these are filled by loadAllNameFinders from the manager's chain
    * metadata, after every entity and reference is in place.
    */
   public NameFinder asu_session_vars_nf;
   public NameFinder asu_chain_params_nf;
   public NameFinder asu_chain_retvals_nf;
   public NameFinder asu_chain_handlers_nf;
   public NameFinder asu_nodes_nf;

   public VersionedAltKey vak; // not stored

   /**
    * Makes a chain object saveable once: the flag is set before the database work starts, so even
    * a failed save makes any later call throw.
    */
   private boolean saved = false;

   public Chain() {
   }

   // Reads a chain from its XML form (see serialize)
   public Chain(InputSource in, String appModuleId) throws ParserConfigurationException, SAXException, IOException {
     // Namespace awareness is needed because the elements are matched under the chain namespace
     // and expressions use their own dbl namespace.
     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
     factory.setNamespaceAware(true);
     // a chain document may come from outside: its external entities and DTD are not fetched
     factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
     factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     // This also lets a document that names a DTD which does not exist still parse.
     factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
     Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
     // The context maps XML elements to the entities created for them and collects the fields
     // whose target element had not been read yet.
     XMLContext context = new XMLContext(root, appModuleId);
     init(root, context);
     // references to elements that came later in the document
     for (Iterator it = context.fieldsToFix.iterator(); it.hasNext();) {
       Tuple tup = (Tuple) it.next();
       try {
         // Each deferred reference is set by reflection to the entity created for the referenced
         // element, which exists now that init has read the whole tree.
         tup.field.set(tup.parent, context.mapNodeToEntity.get(tup.node));
       } catch (IllegalAccessException iae) {
         throw new DialogMetaException("EXP_ERROR_SETTING_FIELD", "Error setting field {0} of {1}", iae,
           new Object[] { tup.field.getName(), tup.parent.getClass().getName() });
       }
     }
     // The manager is found by the application.name system property.
     ChainManager mgr = (ChainManager) Metadata.getInstance(System.getProperty("application.name")).getManager("ChainManager");
     loadAllNameFinders(mgr.getChainMeta());
     // Built last, because the name, domain and deployment time must already be read from the XML.
     vak = new VersionedAltKey(asu_chain_name, asu_deployment_domain_name, deployment_time);
   }

   public Timestamp save(ChainManager mgr) {
     // Saves under the module id "UNASSIGNED".
     return save(mgr, "UNASSIGNED");
   }

   // Saves the chain as a new version; returns its deployment time
   public Timestamp save(ChainManager mgr, String appModuleId) {
     if (saved) {
       throw new DialogMetaException("EXP_CHAIN_ALREADY_SAVED", "The chain {0} has been saved already", new Object[] { asu_chain_name });
     }
     saved = true;
     Connection con = null;
     try {
       con = Metadata.getInstance(System.getProperty("application.name")).createNewMetadataConnection();
       // With auto-commit off, the rows of the chain and all its parts are committed together, or
       // none are.
       con.setAutoCommit(false);
       // The deployment time is stamped before the rows are written, so every row of this version
       // carries it and it becomes the returned version time.
       deployment_time = new Timestamp(System.currentTimeMillis());
       save(con, mgr, new PersistanceContext(appModuleId));
       con.commit();
       return deployment_time;
     } catch (Exception e) {
       // A failed rollback is ignored so that the thrown exception reports the original cause of
       // the save failure.
       try {
         if (con != null) con.rollback();
       } catch (SQLException sqle) {
       }
       throw new DialogMetaException("EXP_ERROR_SAVING_CHAIN", "Error saving chain {0}", e, new Object[] { asu_chain_name });
     } finally {
       // Runs on success and on failure, so the connection made for this save is always closed.
       SQLFactory.safeClose(con);
     }
   }

   public void serialize(StringBuffer buf) throws DialogMetaException {
     // The XML declaration goes first; the rest is written with a new context that assigns the ids
     // used for references.
     buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
     serialize(buf, new SerializerContext());
   }

   // The root element declares the ch: prefix
   protected void printStartTag(StringBuffer buf, SerializerContext ctx) {
     // Only the root writes the namespace declaration; every nested element uses the same ch:
     // prefix.
     buf.append("<ch:chain xmlns:ch=\"urn:epiphany-com:asu:chain\" id=\"").append(ctx.getIdForEntity(this)).append("\">");
   }
}
