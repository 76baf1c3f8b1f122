/*
 * Serializes a named chain entry point and the Node it starts at, between start and end tags.
 */
package com.quaretec.asu.metadata;

public class ChainEntrypoint extends Entity {
   public String asu_chain_entrypoint_name;
   public Node   asu_node_key;

   public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
     printStartTag(sb, context);
     try {
       serializeField(sb, getClass().getField("asu_chain_entrypoint_name"), context);
       // The node is written through serializeFieldAsRef rather than serializeField, unlike the
       // name field.
       serializeFieldAsRef(sb, getClass().getField("asu_node_key"), context);
     } catch (NoSuchFieldException nsfe) {
       throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
     }
     printEndTag(sb);
   }
}
