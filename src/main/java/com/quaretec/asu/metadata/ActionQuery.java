/*
 * Serializes an action query as a start tag, six fields in a fixed order, and an end tag.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class ActionQuery extends Query {
   public ArrayList asu_action_query_params;

   public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
     printStartTag(sb, context);
     try {
       // getField finds only public fields, inherited ones included, so each named field must stay
       // public. If one is renamed, serialize fails with EXP_NO_SUCH_FIELD.
       serializeField(sb, getClass().getField("locale"), context);
       serializeField(sb, getClass().getField("xdp_name"), context);
       serializeField(sb, getClass().getField("query_string"), context);
       serializeField(sb, getClass().getField("render_class"), context);
       serializeField(sb, getClass().getField("render_template"), context);
       serializeField(sb, getClass().getField("asu_action_query_params"), context);
     } catch (NoSuchFieldException nsfe) {
       throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
     }
     printEndTag(sb);
   }
}
