/*
 * An answer choice has a list order and a name, and keeps one LocaleAnswer per locale.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;
import java.util.Locale;

public class AnswerChoice extends Entity {
   public int     listorder;
   public String  asu_answer_choice_name;

   public ArrayList        asu_locale_answers;
   public LocalizedHashMap asu_locale_answers_map;

   /**
    * The LocaleAnswer is looked up by locale and cast, and the method declares a not-found
    * exception for the lookup.
    */
   public LocaleAnswer getLocaleAnswer(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
     return (LocaleAnswer) asu_locale_answers_map.get(locale);
   }
}
