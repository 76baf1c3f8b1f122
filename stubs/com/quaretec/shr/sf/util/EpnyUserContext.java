// Stand-in for the maker's platform interface com.quaretec.shr.sf.util.EpnyUserContext: the identity of a calling user.
package com.quaretec.shr.sf.util;

import java.io.Serializable;

public interface EpnyUserContext extends Serializable {
    /** The sign-in token, or null for an anonymous user. */
    Object getSecurityHandle();

    String getLocale();
}
