/*
 * Part of the in-memory stand-in for Cloud Firestore: turns app objects into Firestore values and
 * back, the way Firestore's own class mapper does for plain Java beans.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Firestore values are null, Boolean, Long, Double, String, Date, List and Map. Integral numbers
 * become Long and other numbers Double, enums their name, and beans a Map of their properties
 * (public getters "getX"/"isX" and public fields). Reading back fills a bean through its no-arg
 * constructor and its setters or public fields; unknown properties are skipped.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    // ---- object -> Firestore value ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeDocument(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Provided data must not be null.");
        }
        Object value = serialize(object);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: "
                    + object.getClass().getName());
        }
        return (Map<String, Object>) value;
    }

    static Object serialize(Object object) {
        if (object == null || object instanceof String || object instanceof Boolean) {
            return object;
        }
        if (object instanceof Character) {
            return object.toString();
        }
        if (object instanceof Double || object instanceof Float) {
            return ((Number) object).doubleValue();
        }
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        if (object instanceof Date) {
            return new Date(((Date) object).getTime());
        }
        if (object instanceof Enum) {
            return ((Enum<?>) object).name();
        }
        if (object instanceof DocumentReference) {
            return object;
        }
        if (object instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return result;
        }
        if (object instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object element : (Collection<?>) object) {
                result.add(serialize(element));
            }
            return result;
        }
        if (object.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(object); i++) {
                result.add(serialize(Array.get(object, i)));
            }
            return result;
        }
        return serializeBean(object);
    }

    private static Map<String, Object> serializeBean(Object bean) {
        Map<String, Object> result = new LinkedHashMap<>();
        Class<?> type = bean.getClass();
        for (Method method : type.getMethods()) {
            String property = getterProperty(method);
            if (property != null) {
                try {
                    result.put(property, serialize(method.invoke(bean)));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not read property " + property + " of " + type.getName(), e);
                }
            }
        }
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                    && !result.containsKey(field.getName())) {
                try {
                    result.put(field.getName(), serialize(field.get(bean)));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Could not read field " + field.getName() + " of " + type.getName(), e);
                }
            }
        }
        return result;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // ---- Firestore value -> object ----

    @SuppressWarnings("unchecked")
    static <T> T deserialize(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Type type) {
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (value == null) {
                return null;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                return convertCollection(value, raw, arguments[0]);
            }
            if (Map.class.isAssignableFrom(raw)) {
                return convertMap(value, arguments[1]);
            }
            return convert(value, raw);
        }
        if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Generic arrays are not supported, use Lists instead");
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> cls = (Class<?>) type;
        if (value == null) {
            if (cls.isPrimitive()) {
                throw new IllegalArgumentException("Cannot store null in a field of primitive type " + cls.getName());
            }
            return null;
        }
        if (cls == Object.class) {
            return copyValue(value);
        }
        if (cls == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw mismatch(value, cls);
        }
        if (cls == boolean.class || cls == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, cls);
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            return convertNumber(value, cls);
        }
        if (cls == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            throw mismatch(value, cls);
        }
        if (cls.isEnum()) {
            if (value instanceof String) {
                for (Object constant : cls.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException("Could not find enum value of " + cls.getName() + " for value \"" + value + "\"");
            }
            throw mismatch(value, cls);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            return convertCollection(value, cls, Object.class);
        }
        if (Map.class.isAssignableFrom(cls)) {
            return convertMap(value, Object.class);
        }
        if (cls.isArray()) {
            throw new IllegalArgumentException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (cls.isInstance(value)) {
            return value;
        }
        if (value instanceof Map) {
            return convertBean((Map<?, ?>) value, cls);
        }
        throw mismatch(value, cls);
    }

    private static Object convertNumber(Object value, Class<?> cls) {
        if (!(value instanceof Number)) {
            throw mismatch(value, cls);
        }
        Number number = (Number) value;
        if (cls == int.class || cls == Integer.class) {
            long l = number.longValue();
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Numeric value out of 32-bit integer range: " + l);
            }
            return (int) l;
        }
        if (cls == long.class || cls == Long.class) {
            return number.longValue();
        }
        if (cls == double.class || cls == Double.class) {
            return number.doubleValue();
        }
        if (cls == float.class || cls == Float.class) {
            return number.floatValue();
        }
        if (cls == short.class || cls == Short.class) {
            return number.shortValue();
        }
        if (cls == byte.class || cls == Byte.class) {
            return number.byteValue();
        }
        if (cls == Number.class) {
            return number;
        }
        throw mismatch(value, cls);
    }

    private static Object convertCollection(Object value, Class<?> raw, Type elementType) {
        if (!(value instanceof List)) {
            throw mismatch(value, raw);
        }
        Collection<Object> result = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
        for (Object element : (List<?>) value) {
            result.add(convert(element, elementType));
        }
        return result;
    }

    private static Object convertMap(Object value, Type valueType) {
        if (!(value instanceof Map)) {
            throw mismatch(value, Map.class);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put((String) entry.getKey(), convert(entry.getValue(), valueType));
        }
        return result;
    }

    private static Object convertBean(Map<?, ?> values, Class<?> cls) {
        Object bean;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + cls.getName()
                    + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create an instance of " + cls.getName(), e);
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String property = (String) entry.getKey();
            Method setter = findSetter(cls, property);
            try {
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findPublicField(cls, property);
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
                // Like Firestore, a property with no setter or public field is skipped.
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not set property " + property + " of " + cls.getName(), e);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> cls, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findPublicField(Class<?> cls, String property) {
        for (Field field : cls.getFields()) {
            if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }

    private static IllegalArgumentException mismatch(Object value, Class<?> cls) {
        return new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + cls.getName());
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
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Firestore's order of types: null, booleans, numbers, dates, strings, references, lists, maps. */
    static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof DocumentReference) return 5;
        if (value instanceof List) return 6;
        return 7;
    }

    static int compare(Object left, Object right) {
        int rank = Integer.compare(typeRank(left), typeRank(right));
        if (rank != 0) {
            return rank;
        }
        if (left == null) {
            return 0;
        }
        if (left instanceof Boolean) {
            return Boolean.compare((Boolean) left, (Boolean) right);
        }
        if (left instanceof Number) {
            if (left instanceof Long && right instanceof Long) {
                return Long.compare((Long) left, (Long) right);
            }
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        if (left instanceof DocumentReference) {
            return ((DocumentReference) left).path.compareTo(((DocumentReference) right).path);
        }
        if (left instanceof List) {
            List<?> l = (List<?>) left;
            List<?> r = (List<?>) right;
            for (int i = 0; i < Math.min(l.size(), r.size()); i++) {
                int c = compare(l.get(i), r.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(l.size(), r.size());
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /** Reads a field by name, following dots into nested maps ("a.b"). */
    static Object field(Map<String, Object> data, String fieldPath, boolean[] found) {
        Object current = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                found[0] = false;
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        found[0] = true;
        return current;
    }
}
