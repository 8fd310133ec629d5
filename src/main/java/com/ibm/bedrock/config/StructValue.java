/*
 * A configuration Value that is also a Map from field names to nested Values, passing each map
 * operation to a private HashMap. Because it extends Value, a struct carries the mustUnderstand
 * flag. It can itself be a field of another struct or an element of an ArrayValue.
 */
package com.ibm.bedrock.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StructValue<E extends Value> extends Value implements Map<String, E> {
    /**
     * HashMap keeps no key order, so iteration and toString need not follow the order fields were
     * put; a null key is accepted.
     */
    private Map<String, E> kvPair = new HashMap<String, E>();

    public StructValue() {
    	super();
    }

    public StructValue(boolean mustUnderstand) {
    	super(mustUnderstand);
    }
    
    public void clear() {
    	kvPair.clear();
    }

	public boolean containsKey(Object key) {
		return kvPair.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return kvPair.containsValue(value);
	}

	/**
	 * entrySet, keySet and values are live views of the backing map, so removing through them
	 * removes fields here.
	 */
	public Set<Entry<String, E>> entrySet() {
		return kvPair.entrySet();
	}

	public E get(Object key) {
		return kvPair.get(key);
	}

	public boolean isEmpty() {
		return kvPair.isEmpty();
	}

	public Set<String> keySet() {
		return kvPair.keySet();
	}

	public E put(String key, E value) {
		return kvPair.put(key, value);
	}

	public void putAll(Map<? extends String, ? extends E> map) {
		kvPair.putAll(map);
	}

	public E remove(Object key) {
		return kvPair.remove(key);
	}

	public int size() {
		return kvPair.size();
	}

	public Collection<E> values() {
		return kvPair.values();
	}
	
    public String toString() {
        
        return kvPair.toString();
    }
}
