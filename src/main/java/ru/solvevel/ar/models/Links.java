/*
 * Realm-stored single link string, with no primary key.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;

public class Links extends RealmObject {

    private String link;

    public String getLink() {
        return link;
    }
}
