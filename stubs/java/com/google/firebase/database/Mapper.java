/*
 * Part of the Firebase Realtime Database stand-in: turns Java values into tree nodes and back, as
 * Firebase's class mapper does. POJOs are written through public getters (getX/isX) and public
 * fields, skipping @Exclude, and read back through a no-argument constructor, public setters or
 * fields (private ones too) named after the property.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {
    private Mapper() {
    }

    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean integral = !(value instanceof Double || value instanceof Float)
                    || (d == Math.rint(d) && Math.abs(d) < 9.2e18);
            return integral ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> out = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into text with toString, where Firebase's mapper accepts only
                // String keys and throws on any other key type.
                put(out, e.getKey().toString(), serialize(e.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                put(out, String.valueOf(i++), serialize(item));
            }
        } else {
            try {
                for (Method m : value.getClass().getMethods()) {
                    // Property names come from the method name alone, and the @PropertyName
                    // annotation that Firebase's mapper honors is not read here, nor in
                    // setProperty.
                    String property = property(m.getName(), m.getName().startsWith("is") ? "is" : "get");
                    if (property != null && m.getParameterTypes().length == 0 && included(m)
                            && m.getReturnType() != void.class && m.getDeclaringClass() != Object.class) {
                        m.setAccessible(true);
                        put(out, property, serialize(m.invoke(value)));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (included(f) && !Modifier.isTransient(f.getModifiers())) {
                        put(out, f.getName(), serialize(f.get(value)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Fails with IllegalStateException, where Firebase's mapper throws
                // DatabaseException.
                throw new IllegalStateException("Cannot write " + value.getClass().getName(), e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> map, String key, Object node) {
        if (node != null) {
            map.put(key, node);
        }
    }

    /** "getNumVotes" gives "numVotes", "getURL" gives "url"; null when the prefix is missing. */
    private static String property(String name, String prefix) {
        if (!name.startsWith(prefix) || name.length() == prefix.length()) {
            return null;
        }
        char[] chars = name.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean included(java.lang.reflect.Member member) {
        return !Modifier.isStatic(member.getModifiers())
                && !((java.lang.reflect.AnnotatedElement) member).isAnnotationPresent(Exclude.class);
    }

    /** A node as plain Java values: maps, lists (for maps keyed 0..n), Long, Double, ... */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = FirebaseDatabase.castMap(node);
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = Query.intKey(key);
            max = index == null || index < 0 ? Integer.MAX_VALUE : Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(plain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        return (T) convert(node, (Type) type);
    }

    private static Object convert(Object node, Type type) {
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        Class<?> c = raw instanceof Class ? (Class<?>) raw : Object.class;
        if (node == null || c == Object.class) {
            return plain(node);
        }
        if (c == Long.class || c == long.class) {
            return ((Number) node).longValue();
        } else if (c == Integer.class || c == int.class) {
            return ((Number) node).intValue();
        } else if (c == Double.class || c == double.class) {
            return ((Number) node).doubleValue();
        } else if (c == Float.class || c == float.class) {
            return ((Number) node).floatValue();
        } else if (c == Boolean.class || c == boolean.class || c == String.class) {
            // A node of the wrong type fails here with a ClassCastException, where Firebase's
            // mapper reports a failed conversion with DatabaseException.
            return c == String.class ? (String) node : (Boolean) node;
        } else if (c.isEnum()) {
            return enumValue(c, (String) node);
        }
        Map<String, Object> map = FirebaseDatabase.castMap(node);
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                out.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) plain(node)) {
                out.add(convert(item, typeArgument(type, 0)));
            }
            return out;
        }
        try {
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (!setProperty(bean, c, e.getKey(), e.getValue()) && !c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w("Firebase", "No setter/field for " + e.getKey() + " found on class " + c.getName());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            // A class without a no-argument constructor fails with IllegalStateException, where
            // Firebase's mapper throws DatabaseException.
            throw new IllegalStateException("Cannot read into " + c.getName(), e);
        }
    }

    private static boolean setProperty(Object bean, Class<?> c, String key, Object node)
            throws ReflectiveOperationException {
        for (Method m : c.getMethods()) {
            if (key.equals(property(m.getName(), "set")) && m.getParameterTypes().length == 1 && included(m)) {
                m.setAccessible(true);
                m.invoke(bean, convert(node, m.getGenericParameterTypes()[0]));
                return true;
            }
        }
        for (Class<?> k = c; k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(key) && included(f)) {
                    f.setAccessible(true);
                    f.set(bean, convert(node, f.getGenericType()));
                    return true;
                }
            }
        }
        return false;
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }
}
