// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyEJBServiceStartup: start-up hook of a service.
package com.quaretec.shr.sf;

import com.quaretec.shr.util.exceptions.EpiException;

public interface EpnyEJBServiceStartup {
    void startup() throws EpiException;
}
