// Stand-in for the maker's platform class com.quaretec.shr.metadata.objects.ApplicationModule: the module a change belongs to (the stand-in keeps no per-module data).
package com.quaretec.shr.metadata.objects;

import com.quaretec.shr.metadata.Metadata;

public class ApplicationModule {
    public ApplicationModule(Metadata meta, String id, boolean flag) {
    }
}
