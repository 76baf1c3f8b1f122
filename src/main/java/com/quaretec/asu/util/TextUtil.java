package com.quaretec.asu.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TextUtil {

	/**
	 * Replaces "{n}" with args[n]: "a{0}b{1}" with ("x", "y") gives "axby". Every "{" must be
	 * followed by a decimal index and a "}". Otherwise parseInt, the array index or nextToken
	 * throws. There is no escape for a literal "{", and a stray "}" is copied as text. A null
	 * argument appears as "null".
	 */
	public static String substFormat(String pattern, Object[] args) {
		StringBuffer sb = new StringBuffer(pattern.length());
		StringTokenizer st = new StringTokenizer(pattern, "{}", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("{")) {
				int argIndex = Integer.parseInt(st.nextToken());
				sb.append(args[argIndex]);
				// Skips the closing "}" token.
				st.nextToken();
			} else {
				sb.append(tok);
			}
		}
		return sb.toString();
	}
	
	public static String substFormat(String pattern, Object arg1) {
		return substFormat(pattern, new Object[] { arg1 });
	}
	
	public static String substFormat(String pattern, Object arg1, Object arg2) {
		return substFormat(pattern, new Object[] { arg1, arg2 });
	}
	
	public static String substFormat(String pattern, Object arg1, Object arg2, Object arg3) {
		return substFormat(pattern, new Object[] { arg1, arg2, arg3 });
	}
	
	public static String substFormat(String pattern, Object arg1, Object arg2, Object arg3, Object arg4) {
		return substFormat(pattern, new Object[] { arg1, arg2, arg3, arg4 });
	}
	
	public static String substFormat(String pattern, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		return substFormat(pattern, new Object[] { arg1, arg2, arg3, arg4, arg5 });
	}
	
	public static String substFormat(String pattern, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		return substFormat(pattern, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6 });
	}
	
	/**
	 * Wraps s in single quotes and doubles each quote inside, so it's becomes 'it''s'. s must not
	 * be null.
	 */
	public static String sqlQuote(String s) {
		StringBuffer sbEscape = new StringBuffer();
		sbEscape.append('\'');
		
		// Replace all ' in the string with ''
		if (s.indexOf('\'') != -1) {
			int idxQuote = -1;
			while (true) {
				int oldIdxQuote = idxQuote;
				// Searches from just past the previous quote, so each quote is copied once.
				idxQuote = s.indexOf('\'', idxQuote + 1);
				if (idxQuote == -1) {
					// No more substitutions to make, just add the rest of the string and finish
					sbEscape.append(s.substring(oldIdxQuote+1));
					break;
				}
				sbEscape.append(s.substring(oldIdxQuote+1, idxQuote));
				sbEscape.append("''");
			}
		} else {
			sbEscape.append(s);
		}
		sbEscape.append('\'');
		return sbEscape.toString();
	}

	/**
	 * Take a collection and generate a comma separated list 
	 * for each object in the collection.
	 * Will use the toString() method to derive the string value
	 * of the objects.  
	 * 
	 * @param col the collection of object to convert to strings
	 * @return a single string with a comma delimiter
	 */
	public static String commaList(Collection col) {
		StringBuffer sb = new StringBuffer();
		// An empty collection gives "", and null elements appear as "null". Commas inside elements
		// are not escaped, so parseCommaList splits them.
		for (Iterator it = col.iterator() ; it.hasNext() ; ) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parse a comma-delimited set of strings.
	 * Assumes that the string values have NO commas within
	 * themselves.
	 * @param s the list of comma delimited values
	 * @return the set of strings separated out with no commas.
	 */
	public static String[] parseCommaList(String s) {
		ArrayList al = new ArrayList();
		// Empty fields are skipped: "a,,b" gives {"a", "b"} and "" gives an empty array. Spaces
		// around values are kept.
		StringTokenizer st = new StringTokenizer(s,",");
		
		while (st.hasMoreTokens()) {
			al.add(st.nextToken());
		}
		return (String[]) al.toArray(new String[al.size()]);
	}
	
	/**
	 * Limit a string to be a certain length (in characters).
	 *  
	 * @param s the string to truncate
	 * @param length the length to chop
	 * @return the string truncated
	 */
	public static String truncate(String s, int length) {
		// length must not be negative when s is longer than it, or substring throws.
		if (s.length() <= length) {
			return s;
		}
		
		return s.substring(0, length);
	}
	
	/**
	 * Return string, or replacement if string is null
	 * 
	 * @param s the string to check
	 * @param replacement the value to use when s is null
	 * @return the string if <code>s != null</code> otherwise <code>replacement</code>
	 */
	public static String nvl(String s, String replacement) {
		return s != null ? s : replacement;
	}
	
	/**
	 * Return the string if it's not null and not empty or null otherwise
	 * 
	 * @param s string to check for null or empty ("")
	 * @return the string or null 
	 */
	public static String nullIfEmpty(String s) {
		return (s != null && s.length() > 0) ? s : null;
	}
}
