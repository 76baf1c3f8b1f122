/*
 * Holds one content item of a node with three locale-keyed maps. Each getter looks up the locale
 * and casts the single result to its query, static or script type.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;
import java.util.Locale;

public class NodeContent extends Entity {
   /**
    * Must stay a public int named listorder, since the sort in Node reads it by name through
    * reflection.
    */
   public int     listorder;
   public String                   asu_content_type_name;

   public ContentAnswerForm asu_content_answer_form_key;

   public ArrayList         asu_content_statics     ;
   public ArrayList         asu_content_scripts     ;
   public ArrayList         asu_querys              ;
   public LocalizedHashMap asu_querys_map;
   public LocalizedHashMap asu_content_statics_map;
   public LocalizedHashMap asu_content_scripts_map;

   public Query getQuery(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
     return (Query) asu_querys_map.get(locale);
   }

   public ContentStatic getContentStatic(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
     return (ContentStatic) asu_content_statics_map.get(locale);
   }

   public ContentScript getContentScript(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
     return (ContentScript) asu_content_scripts_map.get(locale);
   }

}
