/*
 * Drives the AR camera screen end to end under Robolectric. Each test opens the main screen
 * against the stub server, presses start, brings up the renderer's GL surface by hand, and then
 * feeds it tracker frames. The checks cover view reports reaching the server, content downloads,
 * taps and swipes opening screens, project codes switching servers, and registration gating. The
 * renderer keeps its targets and download status in static maps, so state built by one frame is
 * seen by the next.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;

import cn.easyar.Frame;
import cn.easyar.ImageTarget;
import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.solvevel.ar.activities.AudiosActivity;
import ru.solvevel.ar.activities.ContactActivity;
import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.PhotoActivity;
import ru.solvevel.ar.activities.PhotosActivity;
import ru.solvevel.ar.activities.PollActivity;
import ru.solvevel.ar.activities.ProjectLoginActivity;
import ru.solvevel.ar.activities.VideosActivity;
import ru.solvevel.ar.activities.WebviewActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.types.TargetButton;
import ru.solvevel.ar.camera.types.TargetPresentation;
import ru.solvevel.ar.camera.types.TargetUtils;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Targets;
import stubserver.StubServer;

/**
 * The engine's licence check refuses here, so these tests hand the renderer the frames the
 * tracker would make: target instances 1000 units in front of the camera, on a 16:9 screen.
 */
@Config(qualifiers = "w360dp-h640dp")
public class CameraTest extends AppTestBase {

    private EasyARCameraActivity activity;
    private EasyARRenderer renderer;

    /**
     * Shared setup, also called again mid-test to relaunch the camera screen. It resets
     * ProjectLoginActivity.IS_ACTIVE, which the renderer sets when it opens registration, so each
     * launch starts with no registration screen marked open.
     */
    @Before
    public void open() {
        activity = launch(null).setup().visible().get();
        openCamera(activity);
        renderer = activity.glView.easyARRenderer;
        // As the GL thread does once the surface is laid out.
        renderer.onSurfaceCreated(null, null);
        // The renderer needs the view size to project targets onto the screen; the 360x640 dp
        // qualifier fixes that size.
        renderer.onSurfaceChanged(null, activity.glView.getWidth(), activity.glView.getHeight());
        ProjectLoginActivity.IS_ACTIVE = false;
    }

    /**
     * Identity rotation with the target 1000 units along negative z, which is straight ahead of a
     * camera looking down -z as GL does. Element 14 is the z translation in column-major order.
     */
    private static float[] pose() {
        float[] pose = new float[16];
        Matrix.setIdentityM(pose, 0);
        pose[14] = -1000;
        return pose;
    }

    /**
     * One instance per given code, all at the same pose. The codes list is what the frame reports
     * as read codes, and the project-code test fills it with project URLs.
     */
    private static Frame frame(List<String> codes, String... targets) {
        List<TargetInstance> instances = new ArrayList<>();
        for (String code : targets) instances.add(new TargetInstance(new ImageTarget(code, "", new Vec2F(1, 1)), new Matrix44F(pose())));
        return new Frame(instances, codes);
    }

    /** Renders the target until its content is downloaded and drawn. */
    private Targets draw(String code, String file) {
        // Keeps rendering until the status reaches STATUS_LOADED, because the download finishes on
        // another thread; waitFor gives up after ten seconds. The status key joins code, edited_at
        // and file name, so "t-contact" with edited_at E and content.png gives
        // "t-contactEcontent.png".
        waitFor(() -> {
            renderer.render(frame(Collections.emptyList(), code));
            Targets target = EasyARRenderer.targets.get(code);
            Integer status = EasyARRenderer.targetsContentImageStatus.get(code + target.getEdited_at() + file);
            return status != null && status == TargetUtils.STATUS_LOADED;
        });
        return EasyARRenderer.targets.get(code);
    }

    /** A tap through the window at the middle of the target as drawn: its projected corners in the GL view's place. */
    private void tap(String code) {
        Targets target = EasyARRenderer.targets.get(code);
        Vec2F a = TargetUtils.getMarkerUpperLeftCorner(activity, target.getWidth(), target.getHeight(), pose(), target);
        Vec2F b = TargetUtils.getMarkerLowerRightCorner(activity, target.getWidth(), target.getHeight(), pose(), target);
        int[] place = new int[2];
        activity.glView.getLocationInWindow(place);
        // The middle is the average of the projected corners, shifted by the view's place in the
        // window, because dispatchTouchEvent takes window coordinates. For example, corners
        // (100,200) and (260,360) in a view at (0,24) give (180,304).
        float x = place[0] + (a.data[0] + b.data[0]) / 2;
        float y = place[1] + (a.data[1] + b.data[1]) / 2;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs anything posted with up to one second of delay before the caller asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String nextScreen() {
        // Robolectric removes the intent it returns, so a second call reports the next start, or
        // null when there is none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void trackedTargetIsReportedAndDrawn() {
        renderer.render(frame(Collections.emptyList(), "t-contact"));
        // One frame only starts the download, so right after it the target is still downloading.
        assertTrue(TargetUtils.isDownloading(EasyARRenderer.targets.get("t-contact")));
        draw("t-contact", "content.png");
        // The view report is sent on another thread, so the test waits for it; 108 is t-contact's
        // id in the server data.
        waitFor(() -> server.targetViews.size() == 1);
        assertEquals("108", server.targetViews.get(0).get("target_id"));
    }

    @Test
    public void tapAtTheDrawnMiddleOfEachTypeOpensItsContent() {
        draw("t-contact", "content.png");
        tap("t-contact");
        assertEquals(ContactActivity.class.getName(), nextScreen());
        // A content tap also sets the activity-wide INTERACTED flag.
        assertTrue(EasyARCameraActivity.INTERACTED);

        draw("t-image", "content.png");
        tap("t-image");
        assertEquals(PhotoActivity.class.getName(), nextScreen());

        List<MediaPlayer> players = new ArrayList<>();
        // Captures every MediaPlayer created and registers a 60-second stream at the video's URL,
        // since ShadowMediaPlayer cannot prepare a data source it has no info for.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/userdate/1/10/101/video.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Rendered once with the looper idled, rather than waited on through draw.
        renderer.render(frame(Collections.emptyList(), "t-video"));
        ShadowLooper.idleMainLooper();
        // Taps toggle the first created player: the first tap starts it and the second pauses it.
        tap("t-video");
        assertTrue(players.get(0).isPlaying());
        tap("t-video");
        assertFalse(players.get(0).isPlaying());

        draw("t-menu", "content.png");
        tap("t-menu"); // its middle is the border of its two links
        String url = shadowOf(activity).getNextStartedActivity().getStringExtra("url");
        // The test accepts whichever of the target's links opened, reading the links back from
        // Realm.
        assertTrue(url, target("t-menu").getLinks().stream().anyMatch(link -> link.getLink().equals(url)));

        // position is static and so outlives earlier tests; it is reset so the drawn slide is p-0.
        TargetPresentation.position = 0;
        draw("t-presentation", "presentation/p-0.jpg");
        tap("t-presentation");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        // A tap on a presentation opens the whole PDF from the target's folder, not the slide
        // image.
        assertTrue(pdf.getStringExtra("url").endsWith("files/userdate/1/10/105/presentation.pdf"));
    }

    @Test
    public void buttonClickOpensTheScreenOfEachType() {
        // Each row pairs a target code with the screen its button must open, and the code doubles
        // as the failure message.
        String[][] table = {
                {"t-contact", ContactActivity.class.getName()}, {"t-poll", PollActivity.class.getName()},
                {"t-audio", AudiosActivity.class.getName()}, {"t-photo", PhotosActivity.class.getName()},
                {"t-bvideo", VideosActivity.class.getName()}, {"t-youtube", YoutubeActivity.class.getName()},
                {"t-link", WebviewActivity.class.getName()}, {"t-document", WebviewActivity.class.getName()}};
        for (String[] row : table) {
            // Calls the button handler directly with a Realm copy of the target, with no rendering
            // or tap.
            TargetButton.click(activity, target(row[0]));
            assertEquals(row[0], row[1], nextScreen());
        }
    }

    @Test
    public void swipeStepsThePresentation() {
        TargetPresentation.position = 0;
        draw("t-presentation", "presentation/p-0.jpg");
        long now = SystemClock.uptimeMillis();
        // A swipe from x=600 to x=100, 500 px to the left, advances the presentation by exactly
        // one slide. The event goes to onTouchEvent directly, skipping view dispatch.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(1, (int) TargetPresentation.position);
        // The new slide's image is then downloaded and drawn under its own status key.
        draw("t-presentation", "presentation/p-1.jpg");
    }

    @Test
    public void targetOfRegisteredProjectOpensRegistrationOnceUntilTheUserIsConfirmed() {
        // Two frames but only one registration start: once the screen is open, IS_ACTIVE holds
        // back further starts, and no content download begins.
        renderer.render(frame(Collections.emptyList(), "t-poll"));
        renderer.render(frame(Collections.emptyList(), "t-poll"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectLoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ProjectLoginActivity.IS_ACTIVE);
        assertTrue(EasyARRenderer.targetsContentImageStatus.isEmpty());

        // An unverified user, with verification 0, still gets registration. open() relaunches so
        // the app reads the changed server data and IS_ACTIVE is cleared.
        JsonObject user = addUser(activity, 2, 0);
        open();
        renderer.render(frame(Collections.emptyList(), "t-poll"));
        assertEquals(ProjectLoginActivity.class.getName(), nextScreen());

        // The same JsonObject sits in server.users, so setting verification to 1 changes what the
        // server lists. After that, no registration screen opens and the content download starts.
        user.addProperty("verification", 1);
        open();
        renderer.render(frame(Collections.emptyList(), "t-poll"));
        assertNull(nextScreen());
        assertFalse(EasyARRenderer.targetsContentImageStatus.isEmpty());
    }

    @Test
    public void projectCodeLoadsItsTargetsFromItsServer() throws Exception {
        // A second server on a free port plays the project's own server, and it is stopped in
        // finally even when an assertion fails.
        StubServer other = new StubServer(0);
        try {
            // A frame with no targets, only a read code holding a project URL on the other server.
            // The progress view shows at once, before the answer arrives.
            renderer.render(frame(Collections.singletonList(other.url() + "api/v2/projectdevice/MUSEUM")));
            assertEquals(View.VISIBLE, activity.rl_progress.getVisibility());
            waitFor(() -> activity.rl_project.getVisibility() == View.VISIBLE);

            assertEquals("Музей", activity.textView_project.getText().toString());
            assertEquals(View.GONE, activity.rl_progress.getVisibility());
            // The other server joins the saved api_urls list, and targets loaded from it carry it
            // as their api_url.
            assertTrue(new AccountManager(activity).api_urls.contains(other.url()));
            Targets museum = draw("t-museum", "content.png");
            assertEquals(other.url(), museum.getApi_url());

            // A personal project opened by hash also loads its target from the other server.
            renderer.render(frame(Collections.singletonList(other.url() + "api/v2/project/individual?hash=h4sh")));
            waitFor(() -> activity.textView_project.getText().toString().equals("Личный проект"));
            assertEquals(other.url(), target("t-own").getApi_url());

            // An unknown project code ends in a toast, with the progress view hidden again.
            renderer.render(frame(Collections.singletonList(other.url() + "api/v2/projectdevice/NOPE")));
            waitFor(() -> "Проект не найден".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.rl_progress.getVisibility());
        } finally {
            other.stop();
        }
    }

    @Test
    public void locationGoesWithViewsOnlyWhenAnAccountNeedsIt() {
        AccountManager accountManager = new AccountManager(activity);
        accountManager.lat = 55.75f;
        accountManager.lng = 37.62f;
        // Saved because the app builds its own AccountManager, which sees only what is in
        // preferences.
        accountManager.save(activity);

        renderer.render(frame(Collections.emptyList(), "t-link"));
        waitFor(() -> server.targetViews.size() == 1);
        // A stored account needs location, so the view report carries lat, printed from the float
        // as 55.75.
        assertEquals("55.75", server.targetViews.get(0).get("lat"));

        // Deleting every Accounts record makes Accounts.needLocation false for the next view.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(ru.solvevel.ar.models.Accounts.class);
        realm.commitTransaction();
        renderer.render(frame(Collections.emptyList(), "t-image"));
        waitFor(() -> server.targetViews.size() == 2);
        // The second report leaves lat out entirely rather than sending zero.
        assertFalse(server.targetViews.get(1).containsKey("lat"));
    }
}
