/*
 * Realm record keyed by target code, so there is at most one per target. Both fields have setters,
 * so an unmanaged record can be filled in before it is stored. It differs from TargetsImageEdited
 * only in which files it speaks for.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The edited_at of a target whose content files are on disk.
 */
public class TargetsEdited extends RealmObject {

    @PrimaryKey
    private String target_code;
    private String edited_at;

    public String getTarget_code() {
        return target_code;
    }

    public void setTarget_code(String target_code) {
        this.target_code = target_code;
    }

    public String getEdited_at() {
        return edited_at;
    }

    public void setEdited_at(String edited_at) {
        this.edited_at = edited_at;
    }
}
