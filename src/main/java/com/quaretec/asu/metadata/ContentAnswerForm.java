/*
 * Entity that serializes itself by writing three of its fields between a start and an end tag.
 * Each field is looked up by name through reflection.
 */
package com.quaretec.asu.metadata;

import java.util.ArrayList;

public class ContentAnswerForm extends Entity {
    public String asu_answer_form_type_name;
    public Question asu_question_key;
    public ArrayList asu_answer_form_attrs; // of AnswerFormAttr entity
    public NameFinder asu_answer_form_attrs_nf;

    public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException {
        printStartTag(buf, ctx);
        try {
            serializeField(buf, getClass().getField("asu_answer_form_type_name"), ctx);     
            // The question is written as a reference, not in full.
            serializeFieldAsRef(buf, getClass().getField("asu_question_key"), ctx);
            serializeField(buf, getClass().getField("asu_answer_form_attrs"), ctx);
        } catch (NoSuchFieldException nsfe) {
            // If a listed field is renamed, getField fails and this error is raised.
            throw new DialogMetaException("EXP_NO_SUCH_FIELD", "There is a mismatch between the XML and the java classes");
        }
        printEndTag(buf);
    }
}
