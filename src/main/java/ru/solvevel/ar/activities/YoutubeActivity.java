package ru.solvevel.ar.activities;

import io.realm.Realm;

import ru.solvevel.ar.models.Targets;

/**
 * Shows a YouTube video in the web screen: the "url" and "title" extras, or the content link of
 * the target of the "target_code" extra.
 */
public class YoutubeActivity extends WebviewActivity {

    @Override
    protected String[] page() {
        String code = getIntent().getStringExtra("target_code");
        if (code == null) {
            return super.page();
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            Targets target = realm.where(Targets.class).equalTo("code", code).findFirst();
            return target == null ? null : new String[]{target.getContent_text(), target.getContent_link()};
        } finally {
            realm.close();
        }
    }
}
