/*
 * Lookup of entities by name, backed by one HashMap; only subclasses and this package can add
 * entries through put.
 */
package com.quaretec.asu.metadata;

import java.util.HashMap;

public class NameFinder {

	protected HashMap _mapNameToObject;

	public NameFinder() {
		_mapNameToObject = new HashMap();
	}

	public Entity get(String name) {
		return (Entity)_mapNameToObject.get(name);
	}

	protected void put(String name, Entity e) {
		_mapNameToObject.put(name, e);
	}

	public boolean contains(String name) {
		return _mapNameToObject.containsKey(name);
	}

	/**
	 * Two finders are equal when they are the same class and hold equal name-to-entity maps.
	 */
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return(false);
		}
		
		return _mapNameToObject.equals(((NameFinder)obj)._mapNameToObject);
	}

}
