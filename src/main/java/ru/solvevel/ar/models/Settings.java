package ru.solvevel.ar.models;

/**
 * Update levels: the newest and the oldest supported app version code.
 */
public class Settings {

    private Integer android_last;
    private Integer android_min;

    public Integer getAndroid_last() {
        return android_last;
    }

    public Integer getAndroid_min() {
        return android_min;
    }
}
