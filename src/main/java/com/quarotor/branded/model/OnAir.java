package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air now, as page and article responses give it (CarbonHelper.parseOnAirInfo).
 */
public class OnAir extends RealmObject {
    /**
     * Null until set, with no empty default.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
