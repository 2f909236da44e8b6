// Stand-in for Realm (io.realm): a query on one model class by field values (fields read by name).
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    final Class<E> clazz;
    final List<String> fields = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Real Realm rejects an unknown field name when equalTo is called, but here it throws only
     * while matching, so a query on an empty class never fails.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value);
    }

    private RealmQuery<E> add(String fieldName, Object value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    public E findFirst() {
        List<E> rows = Realm.select(this);
        return rows.isEmpty() ? null : rows.get(0);
    }

    boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            Object fieldValue = Realm.fieldValue(object, fields.get(i));
            Object value = values.get(i);
            if (fieldValue instanceof Number && value instanceof Number) {
                if (((Number) fieldValue).longValue() != ((Number) value).longValue()) return false;
            } else if (fieldValue == null ? value != null : !fieldValue.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
