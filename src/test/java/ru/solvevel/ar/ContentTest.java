/*
 * Drives each content screen under Robolectric against the test server. A screen is opened either
 * with a hand-built intent or with the intent that a tapped target button or list row really
 * started. Each test then acts on the views as a user would and waits for the asynchronous answer.
 * It then checks the screen together with what the server or the local Realm recorded. Rows are
 * always fetched through the row helper rather than kept, because RecyclerView binds holders only
 * for positions it has laid out.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import ru.solvevel.ar.activities.AudiosActivity;
import ru.solvevel.ar.activities.ContactActivity;
import ru.solvevel.ar.activities.NewsActivity;
import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.PhotoActivity;
import ru.solvevel.ar.activities.PhotosActivity;
import ru.solvevel.ar.activities.PollActivity;
import ru.solvevel.ar.activities.PresentationActivity;
import ru.solvevel.ar.activities.VideoActivity;
import ru.solvevel.ar.activities.VideosActivity;
import ru.solvevel.ar.activities.WebviewActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.adapters.AudiosAdapter;
import ru.solvevel.ar.adapters.NewsAdapter;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.types.TargetButton;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Videos;

/**
 * The content screens, opened with the extras the app's own callers give them.
 */
public class ContentTest extends AppTestBase {

    @Before
    public void start() {
        // Opens the main screen, kept in main, which the target-button tests use as the activity
        // that starts each content screen.
        startMain();
    }

    /**
     * Serializes a model with a default Gson, so the extra carries the JSON form that the screen
     * parses back.
     */
    private static String json(Object o) {
        return new GsonBuilder().create().toJson(o);
    }

    /**
     * Scrolls first because RecyclerView creates holders only for laid-out positions; without it,
     * rows beyond the first screen would come back null.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Layout happens on a later pass, so the holder is polled for instead of being read right
        // after scrolling.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void newsOfOneTag() throws Exception {
        // Only one news item on the test server carries this tag, so the list is expected to
        // settle at one row, with the tag shown as the title after a hash.
        NewsActivity news = open(NewsActivity.class, new Intent().putExtra("tag", "видео"));
        RecyclerView rv = news.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("#видео", news.getTitle().toString());

        // The like goes to the server asynchronously, and the adapter's item turns liked only once
        // the answer arrives.
        row(rv, 0).itemView.findViewById(R.id.ll_like).performClick();
        waitFor(() -> ((NewsAdapter) rv.getAdapter()).items.get(0).getIs_liked());
        // The single tagged item is a video link, so tapping its row starts the YouTube screen and
        // not a web page.
        row(rv, 0).itemView.performClick();
        assertEquals(YoutubeActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());

        SwipeRefreshLayout srl = news.findViewById(R.id.srl);
        // Changes the title on the server side only, so the new title can reach the list only if
        // the refresh really fetches again.
        server.news.get(2).getAsJsonObject().addProperty("title", "Новое видео");
        // SwipeRefreshLayout keeps its refresh listener in a private field; reading it by
        // reflection lets the test fire the same callback a pull would, without simulating the
        // drag.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        waitFor(() -> ((NewsAdapter) rv.getAdapter()).items.get(0).getTitle().equals("Новое видео"));
    }

    @Test
    public void photosGridOpensOnePhoto() {
        // Taps the photo target's button on the main screen and opens the gallery with the intent
        // that it started, so the extras are exactly the app's own.
        TargetButton.click(main, target("t-photo"));
        PhotosActivity photos = open(PhotosActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = photos.findViewById(R.id.recyclerView);
        // The gallery lays photos out two per row.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Rect offsets = new Rect();
        // Asks the first item decoration for the spacing of the photo at position 1, the
        // right-hand cell of the first row, and expects a left offset of 25 pixels.
        list.getItemDecorationAt(0).getItemOffsets(offsets, row(list, 1).itemView, list, new RecyclerView.State());
        assertEquals(25, offsets.left);

        row(list, 1).itemView.performClick();
        // The started intent carries the chosen photo, whose caption becomes the screen title.
        PhotoActivity photo = open(PhotoActivity.class, shadowOf(photos).getNextStartedActivity());
        assertEquals("Зал", photo.getTitle().toString());
    }

    @Test
    public void videosListPlaysOneWithViewsLikesAndComments() {
        TargetButton.click(main, target("t-bvideo"));
        VideosActivity videos = open(VideosActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = videos.findViewById(R.id.recyclerView);
        // The video target lists two videos, and the second is opened to check its title and file.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).itemView.performClick();
        VideoActivity video = open(VideoActivity.class, shadowOf(videos).getNextStartedActivity());
        assertEquals("Второе видео", video.getTitle().toString());

        // The player container holds the VideoView as its first child.
        VideoView player = (VideoView) ((android.view.ViewGroup) video.findViewById(R.id.player)).getChildAt(0);
        // Only the path part is checked, since the host comes from the test server's address.
        assertTrue(shadowOf(player).getVideoURIString().contains("files/userdate/1/10/102/videos/2.mp4"));
        // The prepared callback is fired by hand, and the server's view count for this video must
        // then reach one, so a view is reported once playback is ready.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        waitFor(() -> server.views.getOrDefault("video:2", 0) == 1);

        // A like raises the counter to one and turns it opaque red (ARGB 0xffff0000). The liked
        // flag is also written to the local Realm copy of the video.
        video.findViewById(R.id.ll_like).performClick();
        TextView likes = video.findViewById(R.id.textView_likes);
        waitFor(() -> likes.getText().toString().equals("1"));
        assertEquals(0xffff0000, likes.getCurrentTextColor());
        assertTrue(Realm.getDefaultInstance().where(Videos.class).equalTo("id", 2).findFirst().getIs_liked());

        // This list shares its view id with the videos list, but lives in the video screen; its
        // first row holds the comment input field.
        RecyclerView comments = video.findViewById(R.id.recyclerView);
        waitFor(() -> video.findViewById(R.id.ll_comments).getVisibility() == View.VISIBLE);
        // Gives this device a display name on the server, keyed by the device id from the app's
        // AccountManager, so the posted comment comes back with that name.
        server.devices.get(new ru.solvevel.ar.models.AccountManager(video).device_id).addProperty("name", "Иван");
        android.widget.EditText field = row(comments, 0).itemView.findViewById(R.id.editText);
        field.setText("Отлично");
        // The keyboard's Done action submits the comment. The list then holds the input row plus
        // the new comment, two rows in all.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitFor(() -> comments.getAdapter().getItemCount() == 2);
        assertEquals("Отлично", ((TextView) row(comments, 1).itemView.findViewById(R.id.textView_text)).getText().toString());
        assertEquals("Иван", ((TextView) row(comments, 1).itemView.findViewById(R.id.textView_name)).getText().toString());
    }

    @Test
    public void presentationAndGalleryRowsFollowTheirImages() {
        // The presentation target is passed as JSON in the target extra, the form this screen
        // reads.
        PresentationActivity pages = open(PresentationActivity.class, new Intent().putExtra("target", json(target("t-presentation"))));
        RecyclerView list = pages.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows fill the screen width less 34 dp rounded to pixels, and the third page is expected
        // at three quarters of that. For example, a 286 px row gives 286 * 300 / 400 = 214 px with
        // integer division.
        int width = pages.getResources().getDisplayMetrics().widthPixels - Math.round(34 * pages.getResources().getDisplayMetrics().density);
        assertEquals(width * 300 / 400, row(list, 2).itemView.findViewById(R.id.rl_root).getLayoutParams().height);

        PresentationActivity gallery = open(PresentationActivity.class, new Intent().putExtra("target", json(target("t-gallery"))));
        RecyclerView images = gallery.findViewById(R.id.recyclerView);
        assertEquals(2, images.getAdapter().getItemCount());
        // Gallery rows are expected square: each row's height equals that width.
        assertEquals(width, row(images, 1).itemView.findViewById(R.id.rl_root).getLayoutParams().height);
    }

    @Test
    public void pdfIsDownloadedOrItsErrorShown() {
        PdfActivity pdf = open(PdfActivity.class, new Intent().putExtra("url", server.url() + "files/userdate/1/10/105/presentation.pdf"));
        SwipeRefreshLayout srl = pdf.findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner stays on while downloading; once it stops, the absence of a toast
        // shows the download did not fail.
        waitFor(() -> !srl.isRefreshing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The downloaded bytes reach PDFView's decoder, pdfium, whose native code can't run here.
        waitFor(() -> !ShadowLog.getLogsForTag("PDFView").isEmpty());
        // The logged native failure is taken as the sign that the downloaded bytes were passed on
        // to the viewer.
        assertTrue(ShadowLog.getLogsForTag("PDFView").get(0).throwable.getMessage().contains("nativeOpenMemDocument(byte[]"));

        // An address that can't be requested must end in the error toast instead of a crash.
        PdfActivity missing = open(PdfActivity.class, new Intent().putExtra("url", "not a url"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка при получении инструктажа, попробуйте позже", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioPlaysPausesResumesAndCompletes() {
        // Robolectric's media player knows only the durations registered for a data source. The
        // first track runs 95 s, so it is still playing when paused; the second runs 3 s, so it
        // can finish quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/userdate/1/10/109/audios/1.mp3"), new ShadowMediaPlayer.MediaInfo(95000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/userdate/1/10/109/audios/2.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        TargetButton.click(main, target("t-audio"));
        AudiosActivity audios = open(AudiosActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = audios.findViewById(R.id.recyclerView);
        AudiosAdapter adapter = (AudiosAdapter) list.getAdapter();
        SeekBar seekBar = row(list, 0).itemView.findViewById(R.id.seekBar);

        // One play button toggles: the first tap plays, the second pauses and the third resumes.
        // The adapter marks the first row's track as active with the value 1.
        row(list, 0).itemView.findViewById(R.id.imageView_play).performClick();
        waitFor(() -> seekBar.getProgress() >= 2);
        assertEquals(1, (int) adapter.audio_active);

        row(list, 0).itemView.findViewById(R.id.imageView_play).performClick();
        // Advancing the main looper two seconds while paused must leave the seek bar where it
        // stopped.
        int paused = seekBar.getProgress();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(paused, seekBar.getProgress());
        row(list, 0).itemView.findViewById(R.id.imageView_play).performClick();
        waitFor(() -> seekBar.getProgress() > paused);

        // Starting the second row sets the active value to 2 and resets the first row's seek bar
        // to zero.
        row(list, 1).itemView.findViewById(R.id.imageView_play).performClick();
        waitFor(() -> adapter.audio_active == 2 && seekBar.getProgress() == 0);
        // Each pass advances the clock one second, so the three-second track ends after a few
        // passes, and completion sets the active value to -1.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return adapter.audio_active == -1;
        });
    }

    @Test
    public void pollVotesAreCountedAndStored() {
        // The poll screen looks its target up by code in the renderer's static map, so the target
        // is placed there first.
        EasyARRenderer.targets.put("t-poll", target("t-poll"));
        PollActivity poll = open(PollActivity.class, new Intent().putExtra("target_code", "t-poll"));
        RecyclerView list = poll.findViewById(R.id.recyclerView);
        row(list, 0).itemView.findViewById(R.id.rl_poll_dislike).performClick();
        waitFor(() -> ((TextView) row(list, 0).itemView.findViewById(R.id.textView_dislikes)).getText().toString().equals("1"));

        // The target is reloaded from storage. A dislike is stored as poll value -1, the edit time
        // differs from the seeded value, and the vote removes the entry from the renderer map.
        Targets stored = target("t-poll");
        assertEquals(-1, (int) stored.getPoll_value());
        assertFalse(stored.getEdited_at().equals("2024-01-01 00:00:00"));
        assertFalse(EasyARRenderer.targets.containsKey("t-poll"));
    }

    @Test
    public void unknownPollClosesWithItsError() {
        // finish() in onCreate: Android goes on to onDestroy alone.
        PollActivity poll = org.robolectric.Robolectric.buildActivity(PollActivity.class, new Intent(main, PollActivity.class).putExtra("target_code", "nothing")).create().get();
        // Only create() runs; an unknown code must finish the screen at once and give the reason
        // in a toast.
        assertTrue(poll.isFinishing());
        assertEquals("Опрос не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactShowsItsCardAndWritesOrDials() {
        TargetButton.click(main, target("t-contact"));
        ContactActivity contact = open(ContactActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Анна Петрова", ((TextView) contact.findViewById(R.id.textView_name)).getText().toString());
        // The card puts the position and the organization on two lines.
        assertEquals("Менеджер\nВыставка", ((TextView) contact.findViewById(R.id.textView_organization)).getText().toString());

        contact.findViewById(R.id.rl_email).performClick();
        // The email row goes through a chooser, so the real mail intent sits in its EXTRA_INTENT;
        // its mailto address is the card's.
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.org", email.getData().getSchemeSpecificPart());
        contact.findViewById(R.id.rl_phone).performClick();
        // The phone row opens the dialer with the number instead of placing the call.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+70000000000", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void webAndYoutubePagesShowTheirLinks() {
        WebviewActivity web = open(WebviewActivity.class, new Intent().putExtra("title", "Сайт").putExtra("url", "https://example.org/"));
        // The title and address come straight from the extras.
        assertEquals("Сайт", web.getTitle().toString());
        assertEquals("https://example.org/", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // The YouTube target's button passes its title and video link, and the screen loads that
        // link into its WebView.
        TargetButton.click(main, target("t-youtube"));
        YoutubeActivity youtube = open(YoutubeActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Ролик", youtube.getTitle().toString());
        assertEquals("https://www.youtube.com/watch?v=xyz", shadowOf((WebView) youtube.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
