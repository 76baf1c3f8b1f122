// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyServiceBean: the implementation side of a service.
package com.quaretec.shr.sf;

import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.exceptions.EpiException;

public interface EpnyServiceBean {
    void setServiceContext(EpnyServiceContext ctx);

    boolean isUserAuthorized(EpnyServiceContext ctx, GUID objectGUID, String permission);

    void init() throws EpiException;

    void cleanup();
}
