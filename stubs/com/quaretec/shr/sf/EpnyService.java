// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyService: a service of the service framework.
package com.quaretec.shr.sf;

public interface EpnyService {
    void cleanup();
}
