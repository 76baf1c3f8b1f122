/*
 * Default answer for an answer choice with values per locale: the answer choice is serialized as
 * an id reference and the locale entries as a nested field, while lookups by locale go through a
 * LocalizedHashMap with its fallback rules.
 */
package com.quaretec.asu.metadata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class DefaultAnswer extends Entity {
	
	// OUTBOUND FIELDS ----------------------------------------
	public AnswerChoice asu_answer_choice_key;
	/**
	 * Locale entries written by serialize; getLocaleDefAns reads asu_locale_def_anss_map instead.
	 */
	public ArrayList asu_locale_def_anss;

	// INBOUND FIELDS -----------------------------------------
	public LocalizedHashMap asu_locale_def_anss_map;

	/**
	 * Throws DialogMetaLocaleObjectNotFoundException when neither the locale nor any fallback in
	 * the map matches.
	 */
	public LocaleDefAns getLocaleDefAns(Locale locale) throws DialogMetaLocaleObjectNotFoundException {
		return (LocaleDefAns) asu_locale_def_anss_map.get(locale);
	}
	public void serialize(StringBuffer buf, SerializerContext ctx) throws DialogMetaException {
		printStartTag(buf, ctx);
		try {
			// Fields are found by name through reflection, so renaming one breaks serialization
			// with EXP_NO_SUCH_FIELD.
			serializeFieldAsRef(buf, getClass().getField("asu_answer_choice_key"), ctx);
			serializeField(buf, getClass().getField("asu_locale_def_anss"), ctx);
		} catch (NoSuchFieldException nsfe) {
			throw new DialogMetaException("EXP_NO_SUCH_FIELD",
										  "There is a mismatch between the XML and the java classes");			
		}
		printEndTag(buf);
	}

	protected void serializeFieldAsRef(StringBuffer buf, Field field, SerializerContext ctx) {
		Object obj = null;
		try {
				// An access failure is only logged; obj stays null and an empty element is written
				// for the field.
				obj = field.get(this);
			}
			catch (IllegalAccessException iae) {
				this.getLogger().error("EXP_ILLEGAL_ACCESS",
						 "IllegalAccessException found in serializeFieldAsRef()",
						 256L);  
			}
		
		if (obj == null) {
			buf.append("<ch:").append(field.getName()).append("/>");
			return;
		}
		
		// The referenced entity is written only by its serializer-context id, e.g.
		// <ch:asu_answer_choice_key>id</ch:asu_answer_choice_key>, not inline.
		String id = ctx.getIdForEntity((Entity) obj);
		String fname = field.getName();
		buf.append("<ch:").append(fname).append(">")
			.append(id)
			.append("</ch:").append(fname).append(">");
	}
}
