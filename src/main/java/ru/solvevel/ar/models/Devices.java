/*
 * Plain, non-Realm device record with its id, display name and last edit time.
 */
package ru.solvevel.ar.models;

public class Devices {

    private String id;
    private String name;
    private String edited_at;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEdited_at() {
        return edited_at;
    }
}
