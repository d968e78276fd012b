/*
 * Part of the in-memory stand-in for Cloud Firestore: turns app objects into Firestore values and
 * back, the way Firestore's own class mapper does for plain Java beans.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Firestore values are null, Boolean, Long, Double, String, List and Map. Integral numbers
 * become Long and other numbers Double, and beans a Map of their properties (public getters
 * "getX"/"isX"). Reading back fills a bean through its no-arg constructor and its setters;
 * unknown properties are skipped.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    // ---- object -> Firestore value ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeDocument(Object object) {
        return (Map<String, Object>) serialize(object);
    }

    static Object serialize(Object object) {
        if (object == null || object instanceof String || object instanceof Boolean) {
            return object;
        }
        if (object instanceof Double || object instanceof Float) {
            return ((Number) object).doubleValue();
        }
        // Every other Number, such as a Short or BigDecimal, becomes a long here, while
        // Firestore's class mapper accepts only int, long, float and double and throws for the
        // rest.
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                result.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return result;
        }
        // Any Collection, a Set included, becomes a list here; Firestore's class mapper serializes
        // only Lists and throws for other collections.
        if (object instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) object) {
                list.add(serialize(element));
            }
            return list;
        }
        // Only public getters count here; Firestore's class mapper also reads public fields and
        // honours its @Exclude and @PropertyName annotations, which this stub ignores.
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
            if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                    && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                try {
                    result.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), serialize(method.invoke(object)));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not read " + name + " of " + object.getClass().getName(), e);
                }
            }
        }
        return result;
    }

    // ---- Firestore value -> object ----

    @SuppressWarnings("unchecked")
    static <T> T deserialize(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> cls) {
        if (value instanceof Number && (cls.isPrimitive() || Number.class.isAssignableFrom(cls))) {
            Number number = (Number) value;
            if (cls == int.class || cls == Integer.class) {
                return number.intValue();
            }
            if (cls == long.class || cls == Long.class) {
                return number.longValue();
            }
            if (cls == float.class || cls == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        if (value == null || cls.isInstance(value) || cls == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + cls.getName());
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String property = (String) entry.getKey();
                String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                // A property with no matching setter is skipped silently here, where Firestore's
                // class mapper also tries public fields and logs a warning.
                for (Method method : cls.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                        method.invoke(bean, convert(entry.getValue(), method.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not make a " + cls.getName() + " of a document", e);
        }
    }

    // ---- copies and ordering ----

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                copy.add(copyValue(element));
            }
            return copy;
        }
        return value;
    }

    /** Firestore's order of types: null, booleans, numbers, strings, then lists and maps. */
    static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    /** Orders null, booleans, numbers and strings (what the app filters and orders on). */
    @SuppressWarnings("unchecked")
    static int compare(Object left, Object right) {
        int rank = Integer.compare(typeRank(left), typeRank(right));
        if (rank != 0 || left == null) {
            return rank;
        }
        if (left instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        return ((Comparable<Object>) left).compareTo(right);
    }
}
