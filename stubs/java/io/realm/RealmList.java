// Stand-in for Realm (io.realm): a model's list field, a plain list here.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
