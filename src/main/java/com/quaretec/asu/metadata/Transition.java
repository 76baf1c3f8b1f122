/*
 * Links a source node to a destination node and carries its own expression entity, arc points and
 * handlers. Saving stores the transition first and then its expression. Serializing writes the two
 * nodes through serializeFieldAsRef, but writes the expression inline through its own serialize
 * method.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.util.GUID;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;

public class Transition extends Entity {
   public Node    src_node_key;
   public Node    dst_node_key;
   public int     listorder;
   public DBLEntity dbl_expression_id;
   public String  locale;

   public ArrayList   asu_transition_arc_points;

   public ArrayList   asu_transition_handlers;
   public NameFinder  asu_transition_handlers_nf;

   protected Timestamp mySave(Connection conn, ChainManager chainMngr, PersistanceContext context) 
        throws DialogMetaException {
     super.mySave(conn, chainMngr, context);
     // The expression is saved only when one is attached, and always after the transition itself.
     if (dbl_expression_id != null) {
       dbl_expression_id.mySave(conn, chainMngr, context);
     }
     // Callers always get null here, not the timestamp that super.mySave returned.
     return null;
   }

   public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
     printStartTag(sb, context);
     try {
       serializeFieldAsRef(sb, getClass().getField("src_node_key"), context);
       serializeFieldAsRef(sb, getClass().getField("dst_node_key"), context);
       serializeField(sb, getClass().getField("listorder"), context);
       // A present expression writes its own element through its serialize method.
       if (dbl_expression_id != null) {
         dbl_expression_id.serialize(sb, context);
       }
       else {
         // No expression: write an empty element with a fresh id
         StringBuffer sb2 = new StringBuffer();
         sb2.append("<ch:dbl_expression_id ");
         // Because a new GUID is made on each call, two serializations of the same transition
         // without an expression differ in this id.
         GUID myGuid = new GUID();
         sb2.append("id=\"").append(myGuid.toString()).append("\"");
         sb2.append("/>");
         sb.append(sb2.toString());
       }
       serializeField(sb, getClass().getField("locale"), context);       
       serializeField(sb, getClass().getField("asu_transition_arc_points"), context);
       serializeField(sb, getClass().getField("asu_transition_handlers"), context);
     } catch (NoSuchFieldException nsfe) {
       throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
     }
     printEndTag(sb);
   }
   
  
}
