/*
 * Realm-stored photo keyed by id, with a title, exposed through getters only.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Photos extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String title;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
