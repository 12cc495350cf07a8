// Stand-in for Realm Java (io.realm.RealmObjectSchema): records the fields a migration adds to a class.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    /** Field name to its type: a Class, or the RealmObjectSchema of a linked class. */
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, List<FieldAttribute>> attributes = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        add(fieldName, fieldType);
        this.attributes.put(fieldName, Arrays.asList(attributes));
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        if (objectSchema == null) {
            throw new IllegalArgumentException("A linked class schema is required for field " + fieldName);
        }
        add(fieldName, objectSchema);
        return this;
    }

    private void add(String fieldName, Object type) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, type);
    }
}
