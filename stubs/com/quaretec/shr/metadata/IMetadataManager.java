// Stand-in for the maker's platform interface com.quaretec.shr.metadata.IMetadataManager: a cache that Metadata registers and loads.
package com.quaretec.shr.metadata;

public interface IMetadataManager {
    void init(Metadata meta);
    void refresh(String appName, Metadata.RefreshInfo info);
    Object lookup(String guid);
    void load(MetadataLoader metaLoader);
    void clear();
    void save(String appModuleId);
    int getPriority();
    String getName();
}
