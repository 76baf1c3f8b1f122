/*
 * Registry of entities keyed by GUID string, with a second index per concrete class so callers can
 * fetch all entities of one type. put updates both indexes together.
 */
package com.quaretec.asu.metadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class EntityFinder {

	protected HashMap _mapGUIDToObject;
	protected HashMap _mapClassToMap;

	public EntityFinder() {
		_mapGUIDToObject = new HashMap();
		_mapClassToMap = new HashMap();
	}

	public Entity get(String guid) {
		return (Entity)_mapGUIDToObject.get(guid);
	}

	/**
	 * Returns null for a class that has had no entity put yet.
	 */
	public HashMap getSpecificMap(Class c) {
		return (HashMap)_mapClassToMap.get(c);
	}

	/**
	 * A repeated GUID replaces the earlier entry in the GUID map and in the map for the new
	 * entity's class.
	 */
	public void put(String guid, Entity e) {
		_mapGUIDToObject.put(guid, e);
		Class eClass = e.getClass();
		HashMap map = null;
		if (_mapClassToMap.containsKey(eClass)) {
			map = (HashMap)_mapClassToMap.get(eClass);
		} else {
			map = new HashMap();
			_mapClassToMap.put(eClass, map);
		}
		map.put(guid, e);
}

	/**
	 * Returns a live key view of the GUID map, the same view that getKeySet returns.
	 */
	public Collection getAllGuids() {
		return _mapGUIDToObject.keySet();
	}

	public Collection getAll() {
		return _mapGUIDToObject.values();
	}

	public Set getKeySet() {
		return _mapGUIDToObject.keySet();
	}

	public boolean contains(String guid) {
		return _mapGUIDToObject.containsKey(guid);
	}

}
