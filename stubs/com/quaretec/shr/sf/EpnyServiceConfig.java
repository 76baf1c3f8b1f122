// Stand-in for the maker's platform interface com.quaretec.shr.sf.EpnyServiceConfig: a node of a service's configuration.
package com.quaretec.shr.sf;

public interface EpnyServiceConfig {
    /** The property read as a boolean; an absent property reads true (services switch features off with false). */
    boolean getBooleanProperty(String name);

    /** The property, or null. */
    String getStringProperty(String name);

    /** The nested configuration of that name (an EpnyServiceConfig), or null. */
    Object getNestedConfig(String name);

    /** The numbered nested configurations of that name (1, 2, ...). */
    EpnyServiceConfig[] getNestedConfigs(String name);
}
