package ru.solvevel.ar.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The owner of targets and projects: its colour, registration fields and blocking date (seconds).
 */
public class Accounts extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String color;
    private Long date_blocked;
    private Integer need_location;
    private RealmList<AccountFields> fields;

    public Integer getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    public Long getDate_blocked() {
        return date_blocked;
    }

    public RealmList<AccountFields> getFields() {
        return fields;
    }

    /**
     * True when a stored account asks for the device location with target views.
     */
    public static boolean needLocation() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Accounts.class).equalTo("need_location", 1).findFirst() != null;
        } finally {
            realm.close();
        }
    }
}
