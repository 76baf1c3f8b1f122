// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyServiceManager: service locator and caller identity.
package com.quaretec.shr.sf;

import com.quaretec.shr.sf.util.EpnyUserContext;

public interface EpnyServiceManager {
    /** The started service of that name. */
    Object getLocalService(String name);

    /** Makes the calling thread's user the one signed in with this token. */
    void setSecurityHandle(String securityHandle);

    Object getSecurityHandle();

    EpnyUserContext getUserContext();
}
