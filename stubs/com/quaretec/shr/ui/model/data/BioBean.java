// Stand-in for the maker's platform class com.quaretec.shr.ui.model.data.BioBean: a bio as the UI holds it.
package com.quaretec.shr.ui.model.data;

import com.quaretec.shr.data.bio.BioRef;

public class BioBean {
    private final BioRef bioRef;

    public BioBean(BioRef bioRef) { this.bioRef = bioRef; }

    public BioRef getBioRef() { return bioRef; }
}
