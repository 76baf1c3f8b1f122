package com.quaretec.asu.metadata;

/**
 * Any object which wants to be notified when a new version
 * of a chain is available should implement this.
 */
public interface IMetadataListener {

	/**
	 * Called with the chain that has a newly available version.
	 */
	public void newObjectVersion(Chain ch);
	
}
