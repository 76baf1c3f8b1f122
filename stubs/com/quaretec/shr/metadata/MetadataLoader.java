// Stand-in for the maker's platform class com.quaretec.shr.metadata.MetadataLoader: only a parameter type (Metadata passes null).
package com.quaretec.shr.metadata;

public class MetadataLoader {
}
