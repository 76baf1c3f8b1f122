// Stand-in for the maker's platform class com.quaretec.shr.sf.util.EpnyServiceEjbHome: looks up the home of a service EJB by JNDI.
package com.quaretec.shr.sf.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EpnyServiceEjbHome {
    /** The home bound as "<ejb-name>RemoteHome", the ejb-name being the home interface's name without "Home". */
    protected Object getEjbHome(Class homeClass) throws NamingException {
        String ejbName = homeClass.getSimpleName();
        if (ejbName.endsWith("Home"))
            ejbName = ejbName.substring(0, ejbName.length() - "Home".length());
        return new InitialContext().lookup(ejbName + "RemoteHome");
    }

    protected EpnyServiceManagerInternal getServiceManager() { return EpnyServiceManagerServer.getInstance(); }
}
