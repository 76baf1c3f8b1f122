/*
 * Writes the query as an XML element whose children appear in a fixed order: locale, xdp_name,
 * query_string, render_class, render_template, then asu_query_params. Each field is looked up by
 * name, so a renamed field fails with EXP_NO_SUCH_FIELD.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class Query extends Entity {
   public String locale;
   public String xdp_name;
   public String query_string;
   public String render_class;
   public String render_template;
   public ArrayList asu_query_params;
   public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
     printStartTag(sb, context);
     try {
         
       serializeField(sb, this.getClass().getField("locale"), context);
       serializeField(sb, this.getClass().getField("xdp_name"), context);

       // A null query_string writes no element at all, while every other field goes through
       // serializeField whatever its value.
       if ( this.query_string != null )
       {
         // ProcessEvent queries are XML themselves and are written out unescaped
         if ( (this.query_string).startsWith("<ProcessEvent") )
         {
           sb.append("<ch:query_string>");
           sb.append(this.query_string);
           sb.append("</ch:query_string>");
         }
         else
           serializeField(sb, this.getClass().getField("query_string"), context);
       }

       serializeField(sb, this.getClass().getField("render_class"), context);
       serializeField(sb, this.getClass().getField("render_template"), context);
       serializeField(sb, this.getClass().getField("asu_query_params"), context);
     } catch (NoSuchFieldException nsfe) {
       throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
     }
     printEndTag(sb);       
   }
}
