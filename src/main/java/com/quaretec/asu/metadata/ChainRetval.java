/*
 * Plain Entity subclass whose two public string fields hold its data.
 */
package com.quaretec.asu.metadata;

public class ChainRetval extends Entity {
    public String asu_chain_retval_name;
    public String asu_chain_bio_attr_name; // ChainBioAttr entity
}
