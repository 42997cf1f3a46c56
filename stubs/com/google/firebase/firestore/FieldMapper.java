// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): turns app objects
// into stored field maps and back. An object's fields are its properties: public getters
// (getX/isX) and public fields when writing; setters, else a field of the same name, when reading.
package com.google.firebase.firestore;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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

final class FieldMapper {

    private FieldMapper() {
    }

    /** The stored form of a document given to set(): a field map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toFields(Object document) {
        Object stored = toStored(document);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("A document must be a map or an object with properties, not "
                    + (document == null ? "null" : document.getClass().getName()));
        }
        return (Map<String, Object>) stored;
    }

    /** The stored form of one value: numbers widened to Long/Double, objects to field maps. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        // A Character is stored here as a one-letter string, whereas Firestore's own mapper
        // refuses to serialize Characters and asks for Strings instead.
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof FieldValue) {
            throw new IllegalArgumentException("FieldValue." + ((FieldValue) value).kind + "() is only supported in update()");
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into a string with String.valueOf here, whereas Firestore
                // refuses to serialize a map whose keys are not strings.
                out.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            }
            return out;
        }
        // Any Collection, a Set included, is stored here as a list, whereas Firestore serializes
        // only Lists and throws for other collections.
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) out.add(toStored(o));
            return out;
        }
        // Arrays are stored here as lists, whereas Firestore throws when asked to serialize an
        // array and asks for a List instead.
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) out.add(toStored(Array.get(value, i)));
            return out;
        }
        if (isPlatformClass(value.getClass())) {
            // Framework objects (e.g. android.location.Location) are kept as they are.
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method getter : getters(value.getClass())) {
            try {
                out.put(propertyName(getter), toStored(getter.invoke(value)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not read " + getter, e);
            }
        }
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || out.containsKey(field.getName())) continue;
            try {
                out.put(field.getName(), toStored(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Could not read " + field, e);
            }
        }
        return out;
    }

    /** A new instance of type (no-arg constructor) with its properties filled from the fields. */
    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        return type.cast(fromStored(fields, type));
    }

    private static Object fromStored(Object value, Type target) {
        Class<?> raw = rawClass(target);
        if (value == null) return null;
        if (raw == Object.class) return value;
        if (raw == boolean.class || raw == Boolean.class) {
            if (!(value instanceof Boolean)) throw mismatch(value, raw);
            return value;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) throw mismatch(value, raw);
            Number n = (Number) value;
            // n.intValue() keeps only the low 32 bits of a Long outside the int range without
            // complaint, so a stored 4294967297 is read as 1, whereas Firestore throws for a
            // numeric value out of 32-bit integer range.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            if (raw == Number.class) return n;
        }
        if (raw == String.class) {
            if (!(value instanceof String)) throw mismatch(value, raw);
            return value;
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw mismatch(value, raw);
        }
        if (Collection.class.isAssignableFrom(raw) && value instanceof List) {
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            Type element = typeArgument(target, 0);
            for (Object o : (List<?>) value) out.add(fromStored(o, element));
            return out;
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            Type element = typeArgument(target, 1);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), fromStored(e.getValue(), element));
            }
            return out;
        }
        if (raw.isInstance(value)) return value;
        if (value instanceof Map) return fill(raw, (Map<?, ?>) value);
        throw mismatch(value, raw);
    }

    private static Object fill(Class<?> type, Map<?, ?> fields) {
        Object object;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor to be read from a document", e);
        }
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String name = String.valueOf(e.getKey());
            try {
                Method setter = setter(type, name);
                if (setter != null) {
                    setter.setAccessible(true);
                    Object v = fromStored(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(object, v);
                    continue;
                }
                Field field = field(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    Object v = fromStored(e.getValue(), field.getGenericType());
                    if (v != null || !field.getType().isPrimitive()) field.set(object, v);
                }
                // A stored field the class has no property for is skipped.
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Could not set " + name + " on " + type.getName(), ex);
            }
        }
        return object;
    }

    private static List<Method> getters(Class<?> type) {
        List<Method> out = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0) continue;
            if (m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
            String n = m.getName();
            boolean isGetter = n.startsWith("get") && n.length() > 3;
            boolean isIs = n.startsWith("is") && n.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class);
            if (isGetter || isIs) out.add(m);
        }
        return out;
    }

    private static String propertyName(Method getter) {
        String n = getter.getName();
        String rest = n.startsWith("get") ? n.substring(3) : n.substring(2);
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String property) {
        String isName = "is" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getName().equals(property) || f.getName().equals(isName)) return f;
            }
        }
        return null;
    }

    private static boolean isPlatformClass(Class<?> c) {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("android.") || n.startsWith("kotlin.");
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) return args[index];
        }
        return Object.class;
    }

    private static IllegalArgumentException mismatch(Object value, Class<?> target) {
        return new IllegalArgumentException("Cannot read a stored " + value.getClass().getSimpleName()
                + " (" + value + ") as " + target.getName());
    }
}
