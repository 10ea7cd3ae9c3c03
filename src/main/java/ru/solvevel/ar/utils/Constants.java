/*
 * Holds a shared log tag and a three-level app update state.
 */
package ru.solvevel.ar.utils;

public class Constants {
    public static String  TAG = "LUKOIL";


    public enum UpdateState {
        NOT_NEED,
        MAY_UPDATE,
        MUST_UPDATE
    }

}
