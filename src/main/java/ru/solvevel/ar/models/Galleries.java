package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored gallery image keyed by id, holding its file extension, width and height, all
 * exposed through getters only.
 */
public class Galleries extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String ext;
    private Integer width;
    private Integer height;

    public Integer getId() {
        return id;
    }

    public String getExt() {
        return ext;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
