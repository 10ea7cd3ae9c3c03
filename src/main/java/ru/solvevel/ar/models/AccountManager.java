/*
 * The public fields are the only state: callers change them directly, and a change reaches other
 * instances only through save, because each new AccountManager reads the preferences afresh. The
 * server list is flattened to one space-separated string for storage.
 */
package ru.solvevel.ar.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solvevel.ar.Application;

/**
 * The device's identity and settings, kept in SharedPreferences. Fields are read on construction
 * and written back by save().
 */
public class AccountManager {

    private static final String PREFS = "account";

    public String device_id;
    public String device_name;
    public String device_edited_at;
    public String token;
    public String language;
    /**
     * Every server the device has targets on; the production server is added by requestTargets.
     */
    public List<String> api_urls;
    /**
     * The server news is read from.
     */
    public String api_url_last;
    public float lat;
    public float lng;

    public AccountManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        device_id = prefs.getString("device_id", null);
        device_name = prefs.getString("device_name", null);
        device_edited_at = prefs.getString("device_edited_at", null);
        token = prefs.getString("token", null);
        language = prefs.getString("language", "RU");
        String urls = prefs.getString("api_urls", "");
        // An empty stored value gives an empty list rather than one empty element, which
        // "".split(" ") would return. The ArrayList copy makes the list growable, because
        // Arrays.asList is fixed-size. For example, "a b" gives [a, b].
        api_urls = new ArrayList<>(urls.isEmpty() ? new ArrayList<String>() : Arrays.asList(urls.split(" ")));
        // Falls back to the production server when nothing has been stored yet.
        api_url_last = prefs.getString("api_url_last", Application.API_PRODUCTION);
        lat = prefs.getFloat("lat", 0);
        lng = prefs.getFloat("lng", 0);
    }

    /**
     * apply writes in the background. The list is joined with single spaces, which is the inverse
     * of the split in the constructor, so a later constructor reads back the same entries.
     */
    public void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("device_id", device_id)
                .putString("device_name", device_name)
                .putString("device_edited_at", device_edited_at)
                .putString("token", token)
                .putString("language", language)
                .putString("api_urls", TextUtils.join(" ", api_urls))
                .putString("api_url_last", api_url_last)
                .putFloat("lat", lat)
                .putFloat("lng", lng)
                .apply();
    }
}
