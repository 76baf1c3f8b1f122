/*
 * Groups a node's child entity lists by locale and keeps each group ordered. loadLocalizationMap
 * reads a public list field and finds the companion field named after the list plus "_map". It
 * files every child under the Locale built from one of the child's string fields, then
 * sortArrayListsInHashMap orders each locale's list by the children's public listorder field.
 * getTransitions serves asu_transitions per locale from asu_transitions_map, so for a non-empty
 * list that map must already be loaded. All field access is reflective, so public field names form
 * part of the contract.
 */
package com.quaretec.asu.metadata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Node extends Entity {
   public String  asu_node_name;
   public String  asu_node_type_name;
   public NavStep asu_nav_step_key;
   public Action  asu_action_key;
   public FunctionCall asu_function_call_key;
   public int    design_posx;
   public int    design_posy;
   public int    design_width;
   public int    design_height;
   
   public ArrayList   asu_node_contents ;
   public ArrayList   asu_node_vars     ;
   public ArrayList   asu_transitions   ;
   public ArrayList   asu_questions     ;
   public ArrayList   asu_node_handlers ;

   public NameFinder asu_node_vars_nf;
   public NameFinder asu_questions_nf;
   public NameFinder asu_node_handlers_nf;

   /**
    * Filled by loadLocalizationMap when it is given the asu_transitions field, because the
    * companion is found by appending "_map" to that name.
    */
   public LocalizedHashMap asu_transitions_map;

   public ArrayList getTransitions(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
      // An empty transition list is returned as is, so nodes without transitions need no loaded
      // map.
      if (asu_transitions.size() == 0) return asu_transitions;
      return (ArrayList) asu_transitions_map.get(locale);
   }

   // Replaces each list in the map by a copy ordered by the entities' "listorder" field
   public void sortArrayListsInHashMap(HashMap localizedEntities) {
      Iterator it = localizedEntities.keySet().iterator();
      while(it.hasNext()) {
        Object key = it.next();
        ArrayList entities = (ArrayList) localizedEntities.get(key);
        ArrayList ts = new ArrayList(entities);
        // Collections.sort is stable, so entities with equal listorder keep their grouped order;
        // listorder values 3, 1, 2 come out as 1, 2, 3.
        Collections.sort(ts, new Comparator() {
          public int compare(Object ent1, Object ent2) {
            int ans = 0;
            try {
              ans = ent1.getClass().getField("listorder").getInt(ent1) -ent2.getClass().getField("listorder").getInt(ent2);
            }
            catch (Exception ex) {
              // compare declares no checked exceptions, so this throw compiles only because
              // DialogMetaException is unchecked; any entity class without a public int listorder
              // field ends the sort here.
              throw new DialogMetaException("EXP_ERROR_SORTING_ARRAYLIST","Error sorting arraylist", ex);
            }            
            return ans;
          }
        });
        Iterator it2 = ts.iterator();
        ArrayList list = new ArrayList();
        while(it2.hasNext()) {
          list.add(it2.next());
        }
        localizedEntities.put(key,list);
      }
      
    }
    
    public void loadLocalizationMap(Field arrayListField, String localeField, ChainMeta chainMeta) {
      // A null or blank locale field name leaves the node untouched.
      if (localeField != null && !localeField.trim().equals("")) {
        try {
          
          String field_name = arrayListField.getName();
          ArrayList childEntities = (ArrayList) arrayListField.get(this);
          if (childEntities != null && childEntities.size() > 0) {
            
            HashMap localizedEntities = null;
            try {
              
              // A map that is already present is reused, so its existing locale lists are extended
              // rather than replaced.
              localizedEntities = (HashMap) getClass().getField(field_name + "_map").get(this);
              if (localizedEntities == null) {
                localizedEntities = new HashMap();
                getClass().getField(field_name + "_map").set(this, localizedEntities);
              }
            }
            catch (Exception ex) {
              throw new DialogMetaException("EXP_ERROR_SETTING_FIELD", "Error setting field {0} of {1}",
                new Object[] { field_name + "_map", getClass().getName() });
            }
  
            Entity firstEntity = (Entity) childEntities.get(0);
            Class childEntityType = firstEntity.getClass();
            // The locale field is resolved once, on the first child's class, and then read from
            // every child, so all children need that public field.
            Field localeEntityField = childEntityType.getField(localeField);
  
            for (int i = 0; i < childEntities.size(); i++) {

              Entity childEntity = (Entity) childEntities.get(i);
              String locale_str = (String) localeEntityField.get(childEntity);
  
              Locale key = createLocaleFromString(locale_str);
              ArrayList listForTheLocale = null;
              if (localizedEntities.containsKey(key)) {
                listForTheLocale = (ArrayList) localizedEntities.get(key); 
              }
              else {
                listForTheLocale = new ArrayList();
                localizedEntities.put(key, listForTheLocale);
              }
              listForTheLocale.add(childEntity);
            }
            sortArrayListsInHashMap(localizedEntities);
          }
        }
        catch (Exception ex) {
            // This also catches the DialogMetaException thrown above for the _map field, so every
            // failure surfaces under this code.
            throw new DialogMetaException("EXP_ERROR_WHILE_LOADING_LOCALIZATION_MAPS", "Error while loading localization map for {0}",
            ex, new Object[] { getClass().getName() });     
        }
      }
    }


}
