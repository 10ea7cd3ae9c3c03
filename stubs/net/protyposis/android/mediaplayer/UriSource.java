/* Stand-in for MediaPlayer-Extended's media source (not served): see MediaPlayer. */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.net.Uri;

public class UriSource {
    final Context context;
    final Uri uri;

    public UriSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
