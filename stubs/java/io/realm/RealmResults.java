// Stand-in for Realm (io.realm): live query results; they follow the store, and iteration runs over a snapshot.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private int version = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private List<E> rows() {
        if (version != Realm.version) {
            List<E> current = Realm.select(query);
            if (sortField != null) {
                Collections.sort(current, new Comparator<E>() {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    @Override
                    public int compare(E a, E b) {
                        Comparable x = (Comparable) Realm.fieldValue(a, sortField);
                        Comparable y = (Comparable) Realm.fieldValue(b, sortField);
                        int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                        return sortOrder == Sort.DESCENDING ? -c : c;
                    }
                });
            }
            rows = current;
            version = Realm.version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public E first() {
        return rows().get(0);
    }

    /**
     * Real Realm rejects an unknown sort field at once, but here the error comes on the first
     * read.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, fieldName, sortOrder);
    }

    /**
     * Real Realm throws IllegalStateException when deleteAllFromRealm runs outside a write
     * transaction, but this stub removes the rows with no such check.
     */
    public boolean deleteAllFromRealm() {
        List<E> current = new ArrayList<>(rows());
        for (E object : current) {
            Realm.remove(object);
        }
        return !current.isEmpty();
    }
}
