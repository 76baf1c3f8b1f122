// Stand-in for the maker's platform class com.quaretec.shr.rp.RPIService: real-time offer service; answers with one offer carrying the request's attributes.
package com.quaretec.shr.rp;

import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.rp.objects.RPOffer;
import com.quaretec.shr.rp.objects.service.RPAttribute;

public class RPIService {
    public RPOffer[] triggerEvent(String eventName, String packageName, String serviceInfoName, Bio[] bios,
            RPAttribute[] attributes) {
        return new RPOffer[] {new RPOffer(attributes)};
    }
}
