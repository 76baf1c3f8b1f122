/*
 * Plain Entity subclass whose two public string fields hold its data.
 */
package com.quaretec.asu.metadata;

public class ChainParam extends Entity {
    public String asu_chain_param_name;
    public String asu_chain_bio_attr_name; // ChainBioAttr entity
}
