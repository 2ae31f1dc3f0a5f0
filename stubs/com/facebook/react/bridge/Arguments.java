// Stand-in for React Native's Android library (not served by the registry): makes the arrays and
// maps that cross to and from the JavaScript, held as plain Java lists and maps.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public final class Arguments {
    private Arguments() {
    }

    public static WritableArray createArray() {
        // Holds strings only; React Native's arrays also hold numbers, booleans, maps and arrays.
        ArrayList<String> items = new ArrayList<>();
        return new WritableArray() {
            public void pushString(String value) { items.add(value); }
            public int size() { return items.size(); }
            public String getString(int index) { return items.get(index); }
            public String toString() { return items.toString(); }
        };
    }

    public static WritableMap createMap() {
        HashMap<String, Object> values = new HashMap<>();
        return new WritableMap() {
            public boolean hasKey(String name) { return values.containsKey(name); }
            public boolean isNull(String name) { return values.get(name) == null; }
            public String getString(String name) { return (String) values.get(name); }
            public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
            public boolean getBoolean(String name) { return (Boolean) values.get(name); }
            public void putString(String key, String value) { values.put(key, value); }
            public void putInt(String key, int value) { values.put(key, value); }
            public void putBoolean(String key, boolean value) { values.put(key, value); }
            public String toString() { return values.toString(); }
        };
    }
}
