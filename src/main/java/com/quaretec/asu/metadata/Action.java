/*
 * An Action is typed by its action type name and keeps one ActionQuery per locale in a
 * LocalizedHashMap.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;
import java.util.Locale;

public class Action extends Entity {
   public String asu_action_type_name; // "Query" or "Park"

   public ArrayList        asu_action_querys;
   public LocalizedHashMap asu_action_querys_map;

   /**
    * The query is looked up by locale in the map and cast to ActionQuery.
    */
   public ActionQuery getActionQuery(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
     return (ActionQuery) asu_action_querys_map.get(locale);
   }
}
