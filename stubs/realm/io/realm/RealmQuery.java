// Stand-in for Realm Java (io.realm.RealmQuery): conditions evaluated over the in-memory store, with only the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Conditions are joined with AND unless or() stands between them, and AND binds tighter, so
 * "a.b.or().c" means (a AND b) OR c. not() negates the next condition or group. Field names may be
 * link paths such as "product.group.name"; a null link on the way gives a null value.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(RealmObject object);
    }

    private static final Object NOT = new Object();
    private static final Object OR = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    private final Realm realm;
    private final Class<E> clazz;
    /** Results this query narrows, or null for every stored object of the class. */
    private final RealmResults<E> parent;
    private final ModelClass model;
    private final List<Object> tokens = new ArrayList<>();
    private final List<Field[]> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> parent) {
        this.realm = realm;
        this.clazz = clazz;
        this.parent = parent;
        this.model = ModelClass.of(clazz);
    }

    /** The live backlink results: objects of elementType whose field linkName points at target. */
    static RealmResults<?> linkingTo(Realm realm, Class<?> elementType, String linkName, RealmObject target) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        RealmQuery<?> query = new RealmQuery(realm, elementType, null);
        Field link = query.model.field(linkName);
        query.tokens.add((Condition) object -> ModelClass.get(link, object) == target);
        return query.findAll();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field[] path = path(fieldName, "String");
        return add(object -> {
            Object actual = ModelClass.value(object, path);
            return value == null ? actual == null : value.equals(actual);
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field[] path = path(fieldName, "Integer");
        return add(object -> integerEquals(ModelClass.value(object, path), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field[] path = path(fieldName, "Boolean");
        return add(object -> {
            Object actual = ModelClass.value(object, path);
            return value == null ? actual == null : value.equals(actual);
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        Field[] path = path(fieldName, "Integer");
        return add(object -> !integerEquals(ModelClass.value(object, path), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        Field[] path = path(fieldName, "Boolean");
        return add(object -> {
            Object actual = ModelClass.value(object, path);
            return value == null ? actual != null : !value.equals(actual);
        });
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        Field[] path = path(fieldName, "String");
        // Case folding here uses toLowerCase(Locale.ROOT) on every character, unlike Realm Java,
        // whose case-insensitive matching only covers Latin character sets.
        boolean insensitive = casing == Case.INSENSITIVE;
        String wanted = insensitive ? value.toLowerCase(Locale.ROOT) : value;
        return add(object -> {
            String actual = (String) ModelClass.value(object, path);
            if (actual == null) {
                return false;
            }
            return (insensitive ? actual.toLowerCase(Locale.ROOT) : actual).contains(wanted);
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("'in' needs a non-empty array of values.");
        }
        Field[] path = path(fieldName, "String");
        return add(object -> {
            Object actual = ModelClass.value(object, path);
            for (String value : values) {
                if (value == null ? actual == null : value.equals(actual)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        Field[] path = model.path(fieldName);
        if (path[path.length - 1].getType().isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' cannot hold null.");
        }
        return add(object -> ModelClass.value(object, path) == null);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        Field[] path = path(fieldName, "Date");
        return add(object -> {
            Date actual = (Date) ModelClass.value(object, path);
            return actual != null && value != null && actual.compareTo(value) <= 0;
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        Field[] path = path(fieldName, "Date");
        return add(object -> {
            Date actual = (Date) ModelClass.value(object, path);
            return actual != null && value != null && actual.compareTo(value) >= 0;
        });
    }

    public RealmQuery<E> not() {
        tokens.add(NOT);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    /**
     * A stable sort: objects that compare equal keep their order, and null sorts before any value.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(model.path(fieldName));
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2);
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    /** Live results: they follow later changes to the store. */
    public RealmResults<E> findAll() {
        // Nothing here checks that the store is still open or is used on its own thread, unlike
        // Realm Java, which throws IllegalStateException when a query runs on a closed Realm or
        // from another thread.
        RealmQuery<E> frozen = new RealmQuery<>(realm, clazz, parent);
        frozen.tokens.addAll(tokens);
        frozen.sortFields.addAll(sortFields);
        frozen.sortOrders.addAll(sortOrders);
        frozen.limit = limit;
        return new RealmResults<>(realm, frozen);
    }

    /** The first match in the query's order, or null. */
    public E findFirst() {
        List<E> found = findAll().current();
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- evaluation, for RealmResults ----

    Class<E> type() {
        return clazz;
    }

    List<E> evaluate() {
        Condition condition = group(new int[]{0});
        List<E> found = new ArrayList<>();
        for (E object : parent == null ? realm.all(clazz) : parent.current()) {
            if (condition.test(object)) {
                found.add(object);
            }
        }
        if (!sortFields.isEmpty()) {
            found.sort((a, b) -> {
                for (int i = 0; i < sortFields.size(); i++) {
                    int order = compare(ModelClass.value(a, sortFields.get(i)), ModelClass.value(b, sortFields.get(i)));
                    if (order != 0) {
                        return sortOrders.get(i) == Sort.DESCENDING ? -order : order;
                    }
                }
                return 0;
            });
        }
        if (limit > 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return found;
    }

    /** Builds the condition from tokens[position...] up to the end or the matching END_GROUP. */
    private Condition group(int[] position) {
        List<List<Condition>> alternatives = new ArrayList<>();
        List<Condition> all = new ArrayList<>();
        alternatives.add(all);
        boolean negate = false;
        while (position[0] < tokens.size()) {
            Object token = tokens.get(position[0]++);
            if (token == END_GROUP) {
                break;
            } else if (token == NOT) {
                negate = true;
            } else if (token == OR) {
                all = new ArrayList<>();
                alternatives.add(all);
            } else {
                Condition condition = token == BEGIN_GROUP ? group(position) : (Condition) token;
                if (negate) {
                    Condition positive = condition;
                    condition = object -> !positive.test(object);
                    negate = false;
                }
                all.add(condition);
            }
        }
        return object -> {
            for (List<Condition> conditions : alternatives) {
                boolean matches = true;
                for (Condition condition : conditions) {
                    if (!condition.test(object)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return true;
                }
            }
            return false;
        };
    }

    private RealmQuery<E> add(Condition condition) {
        tokens.add(condition);
        return this;
    }

    /** Resolves the field and checks it holds the kind of value the condition compares with. */
    private Field[] path(String fieldName, String kind) {
        Field[] path = model.path(fieldName);
        String actual = ModelClass.kind(path[path.length - 1].getType());
        if (!actual.equals(kind)) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + actual + ", expected " + kind + ".");
        }
        return path;
    }

    private static boolean integerEquals(Object actual, Integer value) {
        if (value == null || actual == null) {
            return value == actual;
        }
        return ((Number) actual).longValue() == value.longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Double || a instanceof Float) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
