/*
 * A name and value pair, used as one answer form attribute.
 */
package com.quaretec.asu.metadata;

public class AnswerFormAttr extends Entity {
   public String attr_name;
   public String attr_value;
}
