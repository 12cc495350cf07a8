// Stand-in for Realm Java (io.realm): reads a model class by reflection, in place of the proxies Realm generates.
package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ModelClass {

    private static final Map<Class<?>, ModelClass> CLASSES = new ConcurrentHashMap<>();

    final Class<?> type;
    /** Stored fields: every instance field declared below RealmObject, except backlinks. */
    final List<Field> fields = new ArrayList<>();
    /** Fields annotated with @LinkingObjects. */
    final List<Field> backlinks = new ArrayList<>();
    final Field primaryKey;

    static ModelClass of(Class<?> type) {
        ModelClass model = CLASSES.get(type);
        if (model == null) {
            model = new ModelClass(type);
            CLASSES.put(type, model);
        }
        return model;
    }

    private ModelClass(Class<?> type) {
        this.type = type;
        Field key = null;
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, transient and synthetic fields are skipped, so a field marked with
                // Realm's @Ignore is still stored and queryable here, unlike Realm, which leaves
                // such fields out of the schema.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                if (field.isAnnotationPresent(LinkingObjects.class)) {
                    backlinks.add(field);
                } else {
                    fields.add(field);
                    // When more than one field carries @PrimaryKey, the last one read wins with no
                    // error, whereas Realm's annotation processor rejects a class with more than
                    // one primary key.
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = field;
                    }
                }
            }
        }
        primaryKey = key;
    }

    RealmObject newInstance() {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + " through its no-argument constructor", e);
        }
    }

    Field field(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
    }

    /**
     * Resolves a field name or a link path such as "product.group.name"; every step but the last
     * must be a link to another model.
     */
    Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        ModelClass model = this;
        for (int i = 0; i < names.length; i++) {
            if (model == null) {
                throw new IllegalArgumentException("Invalid query: '" + names[i - 1] + "' in '" + fieldName + "' is not a link.");
            }
            path[i] = model.field(names[i]);
            Class<?> fieldType = path[i].getType();
            model = RealmObject.class.isAssignableFrom(fieldType) ? of(fieldType) : null;
        }
        return path;
    }

    /** Element class of a @LinkingObjects RealmResults field. */
    static Class<?> elementType(Field backlink) {
        return (Class<?>) ((ParameterizedType) backlink.getGenericType()).getActualTypeArguments()[0];
    }

    /** Value at the end of a path, or null when the field or a link on the way is null. */
    static Object value(Object object, Field[] path) {
        for (Field field : path) {
            if (object == null) {
                return null;
            }
            object = get(field, object);
        }
        return object;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kind of value a field holds, as named in type mismatch errors. */
    static String kind(Class<?> type) {
        if (type == String.class) {
            return "String";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return "Integer";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "Boolean";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "Date";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "Double";
        }
        return type.getSimpleName();
    }
}
