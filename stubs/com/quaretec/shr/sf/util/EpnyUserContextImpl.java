// Stand-in for the maker's platform class com.quaretec.shr.sf.util.EpnyUserContextImpl: a user context (sign-in token, anonymous or super user).
package com.quaretec.shr.sf.util;

public class EpnyUserContextImpl implements EpnyUserContext {
    private final String securityHandle;
    final boolean superUser;

    public EpnyUserContextImpl() { this(null, false); }

    EpnyUserContextImpl(String securityHandle, boolean superUser) {
        this.securityHandle = securityHandle;
        this.superUser = superUser;
    }

    public Object getSecurityHandle() { return securityHandle; }

    /** The users of this stand-in all work in en_US. */
    public String getLocale() { return "en_US"; }
}
