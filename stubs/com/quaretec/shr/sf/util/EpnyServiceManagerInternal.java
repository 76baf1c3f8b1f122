// Stand-in for the maker's platform interface com.quaretec.shr.sf.util.EpnyServiceManagerInternal: the service manager as the framework sees it.
package com.quaretec.shr.sf.util;

import com.quaretec.shr.sf.EpnyServiceManager;

public interface EpnyServiceManagerInternal extends EpnyServiceManager {
}
