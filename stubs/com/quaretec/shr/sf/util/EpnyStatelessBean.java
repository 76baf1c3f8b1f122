// Stand-in for the maker's platform class com.quaretec.shr.sf.util.EpnyStatelessBean: base of a stateless session bean offering a service.
package com.quaretec.shr.sf.util;

import com.quaretec.shr.util.exceptions.EpiException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class EpnyStatelessBean implements SessionBean {
    /** The service implementation, set by the subclass's constructor. */
    protected Object _service;

    public void setSessionContext(SessionContext ctx) { }

    public void ejbCreate() { doEjbCreate(); }

    protected abstract void doEjbCreate();

    public void ejbRemove() { }

    public void ejbActivate() { }

    public void ejbPassivate() { }

    /** The service with its context set and started, as getLocalService hands it out. */
    protected Object getProxy(Object service) {
        EpnyServiceManagerServer mgr = getServiceManager();
        try {
            return mgr.startService(mgr.getServiceName(service.getClass()), service);
        } catch (EpiException e) {
            throw new EJBException(e);
        }
    }

    protected EpnyServiceManagerServer getServiceManager() { return EpnyServiceManagerServer.getInstance(); }
}
