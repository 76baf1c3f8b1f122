// Stand-in for the maker's platform class com.quaretec.shr.sf.EpnyServiceManagerFactory: gives the service manager.
package com.quaretec.shr.sf;

import com.quaretec.shr.sf.util.EpnyServiceManagerServer;

public class EpnyServiceManagerFactory {
    public static EpnyServiceManager getInstance() { return EpnyServiceManagerServer.getInstance(); }
}
