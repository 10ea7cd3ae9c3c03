/*
 * Realm-stored audio item keyed by id, holding a name and a duration, exposed through getters
 * only.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Audios extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String name;
    private Integer duration;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getDuration() {
        return duration;
    }
}
