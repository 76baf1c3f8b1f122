/*
 * Serializes a query parameter as its order number, references to a session variable, a node
 * variable and a chain parameter, and an optional constant. init stamps listorder from getNewCount
 * before the inherited XML initialisation runs.
 */
package com.quaretec.asu.metadata;

public class QueryParam extends Entity {
   public int     listorder;
   public SessionVar asu_session_var_key;
   public NodeVar asu_node_var_key;
   public ChainParam  asu_chain_param_key;
   public String  the_constant;


   public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
     printStartTag(sb, context);
     try {
       serializeField(sb, getClass().getField("listorder"), context);

       // All three references are handed on regardless of which one is set.
       serializeFieldAsRef(sb, getClass().getField("asu_session_var_key"), context);
       serializeFieldAsRef(sb, getClass().getField("asu_node_var_key"), context);
       serializeFieldAsRef(sb, getClass().getField("asu_chain_param_key"), context);
      
       Object constant_field_value = null;
       try {
         // The constant is read only to decide whether to write it; a null constant produces no
         // element.
         constant_field_value = getClass().getField("the_constant").get(this);
         
         if(constant_field_value != null) {          
           serializeField(sb, getClass().getField("the_constant"), context);
         }
       } catch (IllegalAccessException iae) {
         throw new DialogMetaException("EXP_ERROR_GETTING_VALUE_OF_FIELD", "Error getting value of field", iae); 
       }
     } catch (NoSuchFieldException nsfe) {
       throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
     }
     printEndTag(sb);    
   }

   // Parameters are numbered in the order they are read
   protected void init(org.w3c.dom.Node obj, XMLContext context) 
                       throws DialogMetaException {
     // Assigned before super.init, so the inherited initialisation runs with the counter value
     // already in place.
     listorder = getNewCount();
     super.init(obj, context);
   }

}
