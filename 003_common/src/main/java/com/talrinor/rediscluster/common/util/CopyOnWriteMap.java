/*
 * Keeps one HashMap published in a volatile field. The synchronized writers build a replacement
 * and swap it in. Every reader uses whichever map the field holds when it is called. Two reads in
 * a row may therefore see different maps, and a view taken earlier keeps showing its own snapshot.
 */
package com.talrinor.rediscluster.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose reads take no lock: each write copies the current map, changes the copy and
 * publishes it, so a reader sees either the old map or the new one.
 */
public class CopyOnWriteMap<K, V> implements Map<K, V> {

    private volatile Map<K, V> internalMap;

    public CopyOnWriteMap(Map<K, V> data) {
        // Copies data, so later changes to the caller's map do not show here.
        this.internalMap = new HashMap<K, V>(data);
    }

    /**
     * The lock stops two writers from copying the same map and one of them losing the other's
     * change.
     */
    public synchronized V put(K key, V value) {
        Map<K, V> newMap = new HashMap<K, V>(internalMap);
        V old = newMap.put(key, value);
        internalMap = newMap;
        return old;
    }

    public synchronized V remove(Object key) {
        Map<K, V> newMap = new HashMap<K, V>(internalMap);
        V old = newMap.remove(key);
        internalMap = newMap;
        return old;
    }

    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        Map<K, V> newMap = new HashMap<K, V>(internalMap);
        newMap.putAll(m);
        internalMap = newMap;
    }

    public synchronized void clear() {
        internalMap = new HashMap<K, V>();
    }

    public V get(Object key) {
        return internalMap.get(key);
    }

    public boolean containsKey(Object key) {
        return internalMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return internalMap.containsValue(value);
    }

    public int size() {
        return internalMap.size();
    }

    public boolean isEmpty() {
        return internalMap.isEmpty();
    }

    public Set<K> keySet() {
        return internalMap.keySet();
    }

    public Collection<V> values() {
        return internalMap.values();
    }

    public Set<Entry<K, V>> entrySet() {
        return internalMap.entrySet();
    }
}
