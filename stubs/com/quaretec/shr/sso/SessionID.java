// Stand-in for the maker's platform class com.quaretec.shr.sso.SessionID: names the sign-in token's request attribute and checks tokens.
package com.quaretec.shr.sso;

import com.quaretec.shr.ui.login.SSOManager;

public class SessionID {
    /** The name of the request parameter and attribute that carry the sign-in token. */
    public String getEpiSessionName() { return "EpiSessionID"; }

    /** The token if it is a valid sign-in, else null. */
    public String isSessionValid(String token) { return SSOManager.getUserID(token) == null ? null : token; }
}
