/*
 * Plain, non-Realm comment with its text, its creation time, and the writing device both as an id
 * and as a Devices object.
 */
package ru.solvevel.ar.models;

public class Comments {

    private String device_id;
    private Devices device;
    private String text;
    private String created_at;

    public String getDevice_id() {
        return device_id;
    }

    public Devices getDevice() {
        return device;
    }

    public String getText() {
        return text;
    }

    public String getCreated_at() {
        return created_at;
    }
}
