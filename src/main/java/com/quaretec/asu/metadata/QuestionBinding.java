/*
 * Serializes as an element that contains only a reference to its session variable; the field is
 * found by name, so renaming it raises EXP_NO_SUCH_FIELD.
 */
package com.quaretec.asu.metadata;

public class QuestionBinding extends Entity {
   public SessionVar asu_session_var_key;
  public void serialize(StringBuffer sb, SerializerContext context) throws DialogMetaException {
    printStartTag(sb, context);
    try {
      serializeFieldAsRef(sb, getClass().getField("asu_session_var_key"), context);
    } catch (NoSuchFieldException nsfe) {
      throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
    }
    printEndTag(sb);
  }

}
