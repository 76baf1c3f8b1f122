// Stand-in for the maker's platform class com.quaretec.shr.sso.client.ComponentRegistry: hands out SessionID helpers.
package com.quaretec.shr.sso.client;

import com.quaretec.shr.sso.SessionID;

public class ComponentRegistry {
    public SessionID getSessionID() { return new SessionID(); }

    public void releaseSessionID(SessionID sid) { }
}
