package ru.solvevel.ar;

import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Targets;
import stubserver.StubServer;

/**
 * Runs the app against an in-process stub server, started as a partner app or launcher would
 * start it: with the server in the intent's api_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<EasyARCameraActivity> launch(String query) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setData(Uri.parse("arstart://start?api_url=" + Uri.encode(server.url()) + (query == null ? "" : "&" + query)));
        return Robolectric.buildActivity(EasyARCameraActivity.class, intent);
    }

    protected EasyARCameraActivity main;

    /** The main screen once it has loaded the targets into Realm. */
    protected void startMain() {
        main = launch(null).setup().get();
        waitFor(() -> main.button_login.getVisibility() == View.VISIBLE);
    }

    protected static Targets target(String code) {
        Realm realm = Realm.getDefaultInstance();
        return realm.copyFromRealm(realm.where(Targets.class).equalTo("code", code).findFirst());
    }

    /** A user of this device that the server lists for the account. */
    protected JsonObject addUser(Context context, int account, int verification) {
        JsonObject user = new JsonObject();
        user.addProperty("id", 99);
        user.addProperty("account_id", account);
        user.addProperty("device_id", new AccountManager(context).device_id);
        user.addProperty("verification", verification);
        server.users.add(user);
        return user;
    }

    /** Opens the screen an intent that the app started names. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull(intent);
        return Robolectric.buildActivity(screen, intent.setClass(main, screen)).setup().visible().get();
    }

    /** The start button with camera and storage granted: targets, their images, the camera screen. */
    protected static void openCamera(EasyARCameraActivity activity) {
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        waitFor(() -> activity.button_login.getVisibility() == View.VISIBLE);
        activity.button_login.performClick();
        waitFor(() -> activity.rl_camera.getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
