// Stand-in for the maker's platform class com.quaretec.shr.sf.util.EpnyEJBClient: base of the client-side proxy of an EJB service.
package com.quaretec.shr.sf.util;

import javax.ejb.EJBObject;

public class EpnyEJBClient {
    private final EpnyServiceManagerInternal serviceManager;

    public EpnyEJBClient(EJBObject ejb, EpnyServiceManagerInternal serviceManager) {
        this.serviceManager = serviceManager;
    }

    protected EpnyServiceManagerInternal getServiceManager() { return serviceManager; }
}
