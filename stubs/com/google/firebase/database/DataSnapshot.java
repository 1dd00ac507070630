// Stand-in: replaces Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database).
// Wraps a node of the local JSON tree (org.json values) that FirebaseDatabase reads.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The data at one location: its children and its value converted to a class.
 */
public class DataSnapshot {

    private final Object value; // JSONObject, JSONArray, String, Number, Boolean or null

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    /**
     * The children in the database's key order: keys that are integers first, by number, then the
     * others, by text. An array's entries are children in index order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            Collections.sort(keys, KEY_ORDER);
            for (String childKey : keys) {
                Object child = object.opt(childKey);
                if (child != null && child != JSONObject.NULL) {
                    children.add(new DataSnapshot(child));
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                if (child != null && child != JSONObject.NULL) {
                    children.add(new DataSnapshot(child));
                }
            }
        }
        return children;
    }

    /**
     * Converts the value to valueType. A JSON object fills a new instance (made with its no-arg
     * constructor) public field by public field, matching keys to field names; keys without a field
     * are ignored. Returns null where nothing is stored.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(convert(value, valueType));
    }

    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }

        private Integer asInt(String s) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    private static Object convert(Object json, Class<?> type) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (type == String.class && json instanceof String) {
            return json;
        }
        if ((type == boolean.class || type == Boolean.class) && json instanceof Boolean) {
            return json;
        }
        if (json instanceof Number) {
            Number number = (Number) json;
            if (type == int.class || type == Integer.class) {
                // An out-of-range number wraps here through intValue, where Firebase throws a
                // DatabaseException.
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (json instanceof JSONObject && !type.isPrimitive() && type != String.class
                && !Number.class.isAssignableFrom(type) && type != Boolean.class) {
            // A Map, List or other interface target fails here, in fill for want of a constructor
            // or in the final throw, whereas Firebase can return an object as a Map and an array
            // as a List.
            return fill((JSONObject) json, type);
        }
        if (type.isInstance(json)) {
            return json;
        }
        throw new DatabaseException("Failed to convert value of type " + json.getClass().getName()
                + " to " + type.getName());
    }

    private static Object fill(JSONObject json, Class<?> type) {
        Object instance;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a usable no-argument constructor", e);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Field field;
            try {
                // Only public fields are matched here, whereas Firebase also fills a class through
                // its setters.
                field = type.getField(name);
            } catch (NoSuchFieldException e) {
                continue; // extra key
            }
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            Object fieldValue = convert(json.opt(name), field.getType());
            if (fieldValue == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(instance, fieldValue);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot set field " + name + " of " + type.getName(), e);
            }
        }
        return instance;
    }
}
