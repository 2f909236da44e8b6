// Stand-in for Realm (io.realm): base of the stored model classes.
package io.realm;

public abstract class RealmObject {
    boolean deletedFromRealm;

    // False once the object was deleted from the store.
    public boolean isValid() {
        return !deletedFromRealm;
    }
}
