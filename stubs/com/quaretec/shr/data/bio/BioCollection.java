// Stand-in for the maker's platform class com.quaretec.shr.data.bio.BioCollection: a list of bios.
package com.quaretec.shr.data.bio;

import java.util.ArrayList;
import java.util.List;

public class BioCollection {
    final List<Bio> bios = new ArrayList<Bio>();

    public int size() { return bios.size(); }

    public Bio elementAt(int index) { return bios.get(index); }
}
