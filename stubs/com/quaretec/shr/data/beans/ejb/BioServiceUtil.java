// Stand-in for the maker's platform class com.quaretec.shr.data.beans.ejb.BioServiceUtil: a new BioService (one store for any application).
package com.quaretec.shr.data.beans.ejb;

import com.quaretec.shr.data.beans.BioService;

public class BioServiceUtil {
    public static BioService getBioService(String applicationName) { return new BioService(); }
}
