/*
 * Entity carrying one public string field, asu_session_var_name, and nothing else.
 */
package com.quaretec.asu.metadata;

public class SessionVar extends Entity {
   public String  asu_session_var_name;

}
