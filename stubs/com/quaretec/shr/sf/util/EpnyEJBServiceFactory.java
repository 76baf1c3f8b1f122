// Stand-in for the maker's platform interface com.quaretec.shr.sf.util.EpnyEJBServiceFactory: makes the client side of an EJB service.
package com.quaretec.shr.sf.util;

import com.quaretec.shr.sf.EpnyService;
import com.quaretec.shr.sf.ServerRef;
import com.quaretec.shr.util.exceptions.EpiException;

public interface EpnyEJBServiceFactory {
    void setServiceName(String serviceName);

    EpnyService createEJBService(ServerRef serverRef) throws EpiException;
}
