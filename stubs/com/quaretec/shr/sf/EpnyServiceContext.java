// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyServiceContext: what a service knows of its caller.
package com.quaretec.shr.sf;

import com.quaretec.shr.sf.util.EpnyUserContext;

public interface EpnyServiceContext {
    String getAppName();

    String getUserName();

    EpnyUserContext getUserContext();

    String[] getAllRolesForCurrentUser();

    EpnyServiceConfig getConfigHandle();
}
