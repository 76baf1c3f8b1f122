// Stand-in for the maker's platform class com.quaretec.shr.sf.EpnyServiceRemoteException: a remote service call failed.
package com.quaretec.shr.sf;

import com.quaretec.shr.util.exceptions.EpiRuntimeException;

public class EpnyServiceRemoteException extends EpiRuntimeException {
    public EpnyServiceRemoteException(Exception cause, String serviceName) {
        super("EXP_SF_REMOTE_EXCEPTION", "Remote call to Service {0} failed", 0L, cause, new Object[] {serviceName});
    }
}
