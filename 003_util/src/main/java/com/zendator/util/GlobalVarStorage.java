/*
 * A single static instance wraps a concurrent map, so any thread can publish or read an object by
 * name.
 */
package com.zendator.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values shared by every caller in this JVM.
 */
public class GlobalVarStorage {

	private static final GlobalVarStorage _storage = new GlobalVarStorage();

	private final ConcurrentHashMap<String, Object> _vars = new ConcurrentHashMap<String, Object>();

	public static GlobalVarStorage getStorage() {
		return _storage;
	}

	public Object getGlobalVarFor(String name) {
		return _vars.get(name);
	}

	/**
	 * Overwrites any earlier value for the name; ConcurrentHashMap throws on a null name or value.
	 */
	public void createGlobalVarFor(String name, Object value) {
		_vars.put(name, value);
	}
}
