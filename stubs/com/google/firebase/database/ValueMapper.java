// Part of the stand-in for Firebase Realtime Database (com.google.firebase:firebase-database):
// turns plain objects into the stored tree (String, Boolean, Long, Double, sorted maps) and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    /** Converts a value for storage; null (or an empty map) means "no data". */
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        TreeMap<String, Object> map = new TreeMap<>();
        if (o instanceof Map) {
            // Keys of any type are stored through String.valueOf. Firebase refuses maps with
            // non-String keys with a DatabaseException.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else {
            // A bean: public getters (getX, or isX returning boolean) and public fields.
            for (Method m : o.getClass().getMethods()) {
                String name = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class) continue;
                String prop = null;
                if (name.startsWith("get") && name.length() > 3) prop = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class)
                    prop = name.substring(2);
                if (prop != null) put(map, decapitalize(prop), invoke(m, o));
            }
            for (Field f : o.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                try {
                    put(map, f.getName(), f.get(o));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot read field " + f.getName() + ": " + e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(TreeMap<String, Object> map, String key, Object value) {
        Object v = toTree(value);
        if (v != null) map.put(key, v);
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object v, Class<T> type) {
        if (v == null) return null;
        if (type == Object.class || (Map.class.isAssignableFrom(type) && v instanceof Map)) return (T) v;
        if (type == String.class && !(v instanceof Map)) return (T) v.toString();
        if ((type == Boolean.class || type == boolean.class) && v instanceof Boolean) return (T) v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (type.isEnum() && v instanceof String) return (T) Enum.valueOf((Class) type, (String) v);
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert " + v + " to " + type.getName());
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T bean = c.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) setProperty(bean, e.getKey(), e.getValue());
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't create " + type.getName() + ": " + e);
        }
    }

    /** Uses a public setter, else a public field; a property with neither is skipped. */
    private static void setProperty(Object bean, String key, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                Object arg = fromTree(value, m.getParameterTypes()[0]);
                if (arg != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(bean, arg);
                return;
            }
        }
        try {
            Field f = bean.getClass().getField(key);
            if (!Modifier.isStatic(f.getModifiers())) f.set(bean, fromTree(value, f.getType()));
        } catch (NoSuchFieldException ignored) {
            // no setter and no field: the stored property is not part of this class
        }
    }

    private static Object invoke(Method m, Object o) {
        try {
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot read " + m.getName() + ": " + e);
        }
    }

    private static String decapitalize(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
