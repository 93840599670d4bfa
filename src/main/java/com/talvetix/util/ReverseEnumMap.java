/*
 * Maps each constant's convert() value back to that constant, built once from every constant of
 * the enum. get returns null for unknown keys; on duplicate converted values the constant declared
 * later wins.
 */
package com.talvetix.util;

import java.util.EnumSet;
import java.util.HashMap;

public class ReverseEnumMap<V extends Enum<V> & EnumConverter<V, T>, T> {
    public final HashMap<T, V> _map;
    public ReverseEnumMap(Class<V> valueClass) {
        _map = new HashMap<>();

        EnumSet<V> set = EnumSet.allOf(valueClass);

        for (V v : set) {
            _map.put(v.convert(), v);
        }
    }
    public final V get(T key) {
        return _map.get(key);
    }
}
