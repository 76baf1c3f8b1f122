/*
 * Entity holding a name, two boolean flags, a default answer, a binding, and a list of answer
 * choices with its NameFinder.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class Question extends Entity {
   public String  asu_question_name;

   public boolean is_nullable;

   public boolean dblog_enabled;

   public DefaultAnswer asu_default_answer_key;

   public QuestionBinding asu_question_binding_key;

   public ArrayList asu_answer_choices;
   public NameFinder asu_answer_choices_nf;
}
