/*
 * Plain Entity subclass with three public string fields and no methods.
 */
package com.quaretec.asu.metadata;

public class ChainRelBio extends Entity {
    public String name;
    public String bio_class_id; // BioClass entity
    public String bio_class_type;
}
