/*
 * Stores one named setting as a Realm row with a string value. The name has a setter but no
 * getter, so readers only get the value back.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One of the app's settings (name, value), e.g. "mpAdRefresh".
 */
public class Setting extends RealmObject {
    private String settingName;
    private String settingValue;

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
