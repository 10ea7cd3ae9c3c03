package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One extra registration field of an account.
 */
public class AccountFields extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
