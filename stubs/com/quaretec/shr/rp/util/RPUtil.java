// Stand-in for the maker's platform class com.quaretec.shr.rp.util.RPUtil: gives the real-time offer service.
package com.quaretec.shr.rp.util;

import com.quaretec.shr.rp.RPIService;

public class RPUtil {
    private static final RPIService SERVICE = new RPIService();

    public static RPIService getRPIService() { return SERVICE; }
}
