/*
 * Covers the main camera activity against the test server. On first start it shows the news,
 * stores them in Realm and preloads targets and their images. The tests also cover opening the
 * camera and going back, and the update prompts driven by server settings. The rest cover a start
 * requested by another app, the hidden log copy and the error paths. Each test builds the activity
 * through launch, with an optional data string, and waits for network results before asserting.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.GLView;
import ru.solvevel.ar.models.News;
import ru.solvevel.ar.models.Targets;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsAndCachesNewsAndPreloadsTargets() {
        // Checks that Robolectric created the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        EasyARCameraActivity activity = launch(null).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Ten news items form the first page, and the start button appears once loading is done.
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && activity.button_login.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_logo).getVisibility());

        Realm realm = Realm.getDefaultInstance();
        assertEquals(10, realm.where(News.class).findAll().size());
        // Targets are stored during start-up, before the camera is ever opened.
        assertNotNull(realm.where(Targets.class).equalTo("code", "t-poll").findFirst());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_projects).getVisibility());

        // The next start shows the cached news before the server answers.
        server.stop();
        EasyARCameraActivity next = launch(null).create().get();
        assertEquals(10, ((RecyclerView) next.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void cameraOpensWithTargetImagesAndBackReturnsToNews() {
        EasyARCameraActivity activity = launch(null).setup().get();
        // Removes one target image from the server before the camera opens.
        server.missingFiles.add("files/userdate/1/10/107/target.jpg");
        openCamera(activity);

        // Each target image is saved under the app data directory, in a folder named by the target
        // code.
        assertTrue(new File(activity.getApplicationInfo().dataDir + "/t-photo/target.jpg").length() > 0);
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0) instanceof GLView);
        assertEquals(View.GONE, activity.ll_intro.getVisibility());
        // An image the server does not have is neither saved nor recorded as current.
        File image = new File(activity.getApplicationInfo().dataDir + "/t-image/target.jpg");
        assertFalse(image.exists());

        // Back leaves the camera and restores the intro. The news list keeps a single item
        // decoration, so returning does not add another.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.ll_intro.getVisibility());
        assertEquals(View.GONE, activity.rl_camera.getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv)).getItemDecorationCount());

        // The next start fetches it.
        server.missingFiles.clear();
        // A fresh start with the file restored downloads the image that was skipped.
        openCamera(launch(null).setup().get());
        assertTrue(image.length() > 0);
    }

    /** The start button pressed while the server's settings ask for an update. */
    private MaterialDialog updateDialog(EasyARCameraActivity activity, String setting) {
        // Writes 117 into the given server setting, which the start button then checks before
        // opening the camera.
        server.settings.addProperty(setting, 117);
        // Camera and storage permissions are granted so that the press goes on to the version
        // check.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor(() -> activity.button_login.getVisibility() == View.VISIBLE);
        activity.button_login.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersUpdateAndGoesOn() {
        EasyARCameraActivity activity = launch(null).setup().get();
        MaterialDialog dialog = updateDialog(activity, "android_last");
        assertEquals("Можно обновиться", dialog.getTitleView().getText().toString());
        // Declining the optional update still opens the camera.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> activity.rl_camera.getVisibility() == View.VISIBLE);
    }

    @Test
    public void outdatedVersionMustUpdate() {
        EasyARCameraActivity activity = launch(null).setup().get();
        MaterialDialog dialog = updateDialog(activity, "android_min");
        assertEquals("Необходимо обновление", dialog.getTitleView().getText().toString());
        // Accepting the required update opens the store page for the app's package, and the camera
        // stays hidden.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.solvevel.ar", market.getDataString());
        assertEquals(View.GONE, activity.rl_camera.getVisibility());
    }

    @Test
    public void partnerStartOpensCameraAndReturnsStatus() {
        // The data string asks for the camera on behalf of another app, so the activity must
        // answer with a result.
        ActivityController<EasyARCameraActivity> controller = launch("action=camera&source=com.example.partner");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EasyARCameraActivity activity = controller.setup().get();
        waitFor(() -> activity.rl_camera.getVisibility() == View.VISIBLE);

        // Pausing and resuming finishes the activity with RESULT_OK and a status extra of false.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("status", true));
    }

    @Test
    public void longPressOnStartCopiesHttpLog() {
        EasyARCameraActivity activity = launch(null).setup().get();
        waitFor(() -> activity.button_login.getVisibility() == View.VISIBLE);

        // Only ACTION_DOWN is sent, and advancing the looper ten seconds lets the long-press
        // timeout fire without an up event.
        long now = SystemClock.uptimeMillis();
        activity.button_login.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String log = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied log lists the requests made, including the targets call.
        assertTrue(log.contains("api/v2/targets"));
        assertEquals("Лог скопирован", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestWithoutDeviceIsRefused() {
        EasyARCameraActivity activity = launch(null).setup().get();
        waitFor(() -> activity.button_login.getVisibility() == View.VISIBLE);
        // With the stored device id removed, the like must be refused with a toast and never reach
        // the server.
        activity.getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("device_id").commit();

        activity.viewModel.requestNewsLike(server.url(), null, 1);
        waitFor(() -> "Необходимо авторизоваться".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.likes.isEmpty());
    }

    @Test
    public void serverErrorIsShown() {
        // With the server down before launch, the first load fails and the no-connection toast
        // appears.
        server.stop();
        EasyARCameraActivity activity = launch(null).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет подключения"));
    }
}
