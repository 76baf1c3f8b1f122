/*
 * Holds one keyword string attached to a chain.
 */
package com.quaretec.asu.metadata;

public class ChainKeyword extends Entity {
   public String the_keyword;
}
