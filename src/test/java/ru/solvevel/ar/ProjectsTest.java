/*
 * Drives the projects list, project registration and device login under Robolectric against the
 * inherited server, whose users, devices, avatars and missingFiles the tests read or set. Most
 * screens are opened from the intent the previous screen started, and waitFor holds each test
 * until background work shows in the views. Checks cover views, toasts, files under the app's data
 * directory, Realm records and what the server received.
 */
package ru.solvevel.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import ru.solvevel.ar.activities.LoginActivity;
import ru.solvevel.ar.activities.PollActivity;
import ru.solvevel.ar.activities.ProjectLoginActivity;
import ru.solvevel.ar.activities.ProjectsActivity;
import ru.solvevel.ar.activities.VideoActivity;
import ru.solvevel.ar.adapters.ProjectsAdapter;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.TargetsEdited;
import ru.solvevel.ar.utils.Utils;

/**
 * Projects, registration in a project and the device login, each opened as the app opens it after
 * the main screen has loaded the targets.
 */
public class ProjectsTest extends AppTestBase {

    @Before
    public void start() {
        startMain();
    }

    /**
     * Opens the activity that the projects click started, then waits for four items with position
     * 3 bound, so row() can find the view holder of every row.
     */
    private ProjectsActivity openProjects() {
        main.findViewById(R.id.ll_projects).performClick();
        ProjectsActivity projects = open(ProjectsActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = projects.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        return projects;
    }

    /**
     * Scans positions 1 to getItemCount()-1 and reads each title from the adapter's projects list
     * at the same index. Returns the view holder at the match, which is null while that row is not
     * laid out. Throws an AssertionError naming the title if no project has it.
     */
    private static ProjectsAdapter.ViewHolder row(ProjectsActivity projects, String title) {
        RecyclerView list = projects.findViewById(R.id.recyclerView);
        ProjectsAdapter adapter = (ProjectsAdapter) list.getAdapter();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            if (adapter.projects.get(i).getTitle().equals(title)) return (ProjectsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
        }
        throw new AssertionError(title);
    }

    @Test
    public void projectDownloadsAndSwipeDeletesIt() throws Exception {
        ProjectsActivity projects = openProjects();
        ImageView download = row(projects, "Выставка").itemView.findViewById(R.id.iv_download);
        download.performClick();
        // The download counts as finished only when both the download icon and the progress bar of
        // the row are gone.
        waitFor(() -> row(projects, "Выставка").itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE
                && row(projects, "Выставка").itemView.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        Targets photo = target("t-photo");
        File content = new File(main.getApplicationInfo().dataDir + "/t-photo/content.png");
        assertTrue(Utils.isLocalFileExist(main, photo, content));
        assertTrue(new File(main.getApplicationInfo().dataDir + "/t-presentation/presentation/p-2.jpg").exists());
        // A file: URI on VideoActivity's VideoView shows that t-bvideo plays from its downloaded
        // copy rather than over the network.
        VideoActivity video = open(VideoActivity.class, new Intent().putExtra("target_code", "t-bvideo").putExtra("video_id", 1));
        VideoView player = (VideoView) ((ViewGroup) video.findViewById(R.id.player)).getChildAt(0);
        assertTrue(shadowOf(player).getVideoURIString().startsWith("file:"));

        RecyclerView list = projects.findViewById(R.id.recyclerView);
        // ItemTouchHelper attaches itself as an item decoration and keeps its callback in the
        // private field mCallback. The helper is taken as the last decoration, so it must stay the
        // last one added. Calling onSwiped with RIGHT stands in for a swipe gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row(projects, "Выставка"), ItemTouchHelper.RIGHT);

        // Both checks run with no wait, so the swipe must delete the file and the TargetsEdited
        // record before onSwiped returns.
        assertFalse(content.exists());
        assertNull(Realm.getDefaultInstance().where(TargetsEdited.class).equalTo("target_code", "t-photo").findFirst());
        // The row's view holder can be null while the list rebinds. It must come back with the
        // download icon shown, meaning the project is still listed but no longer downloaded.
        waitFor(() -> row(projects, "Выставка") != null);
        assertEquals(View.VISIBLE, row(projects, "Выставка").itemView.findViewById(R.id.iv_download).getVisibility());
    }

    @Test
    public void fileMissingOnTheServerLeavesTheProjectPartlyDownloaded() {
        // The server fails this one path, so the project's download cannot complete.
        server.missingFiles.add("files/userdate/1/10/112/content.png");
        ProjectsActivity projects = openProjects();
        row(projects, "Выставка").itemView.findViewById(R.id.iv_download).performClick();
        // Once the attempt ends, a visible icon drawn from ic_project_download_part marks the
        // partly downloaded state.
        waitFor(() -> {
            ImageView download = row(projects, "Выставка").itemView.findViewById(R.id.iv_download);
            return download.getVisibility() == View.VISIBLE && shadowOf(download.getDrawable()).getCreatedFromResId() == R.drawable.ic_project_download_part;
        });
        File content = new File(main.getApplicationInfo().dataDir + "/t-document/content.png");
        assertFalse(content.exists());

        // With the path served again, a second click completes the download and writes the file.
        server.missingFiles.clear();
        row(projects, "Выставка").itemView.findViewById(R.id.iv_download).performClick();
        waitFor(() -> row(projects, "Выставка").itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE
                && row(projects, "Выставка").itemView.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(content.length() > 0);
    }

    @Test
    public void blockedProjectDoesNotDownload() {
        ProjectsActivity projects = openProjects();
        ImageView download = row(projects, "Архив").itemView.findViewById(R.id.iv_download);
        // A blocked project shows ic_project_blocked. Right after its click there must be no
        // progress bar and no t-blocked folder.
        assertEquals(R.drawable.ic_project_blocked, shadowOf(download.getDrawable()).getCreatedFromResId());
        download.performClick();
        assertEquals(View.GONE, row(projects, "Архив").itemView.findViewById(R.id.progressBar).getVisibility());
        assertFalse(new File(main.getApplicationInfo().dataDir + "/t-blocked").exists());
    }

    @Test
    public void exitLogsOutFromEveryServer() {
        addUser(main, 1, 1);

        ProjectsActivity projects = openProjects();
        LinearLayout exit = projects.findViewById(R.id.ll_exit);
        waitFor(() -> exit.getVisibility() == View.VISIBLE);
        exit.performClick();
        // The exit entry hides when logout ends, and by then no user is left on the server.
        waitFor(() -> exit.getVisibility() == View.GONE);
        assertTrue(server.users.isEmpty());
        assertEquals("Вы успешно вышли из аккаунта", ShadowToast.getTextOfLatestToast());
    }

    private ProjectLoginActivity openRegistration(String code) {
        // ProjectLoginActivity reads its target as Gson JSON from the target extra.
        Intent intent = new Intent().putExtra("target", new GsonBuilder().create().toJson(target(code)));
        return open(ProjectLoginActivity.class, intent);
    }

    @Test
    public void registrationWithEmailCheckWaitsForVerification() {
        ProjectLoginActivity login = openRegistration("t-poll");
        LinearLayout fields = login.findViewById(R.id.content);
        // Child 0 of the content container is a form field of this project, and the value typed
        // into it reaches the server as field_7.
        assertEquals("Компания", ((EditText) fields.getChildAt(0)).getHint().toString());
        ((EditText) fields.getChildAt(0)).setText("Завод №1");
        ((EditText) login.findViewById(R.id.name)).setText("Иван");
        ((EditText) login.findViewById(R.id.email)).setText("ivan@example.org");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> login.findViewById(R.id.rl_waiting).getVisibility() == View.VISIBLE);
        assertEquals("Завод №1", server.users.get(0).get("field_7").getAsString());

        // Counts server answers by the "<-- " marker: "x<-- a<-- b" splits into 3 pieces, and each
        // new answer adds one. A grown count means the check request came back, and the activity
        // stays open while the user is unverified.
        int answers = Application.httpLog.toString().split("<-- ").length;
        login.findViewById(R.id.button_waiting).performClick();
        waitFor(() -> Application.httpLog.toString().split("<-- ").length > answers);
        assertFalse(login.isFinishing());

        // Once the server's user has verification 1, the next check finishes the activity and
        // records the server URL plus _2 in LOGGED_IN.
        server.users.get(0).addProperty("verification", 1);
        login.findViewById(R.id.button_waiting).performClick();
        waitFor(login::isFinishing);
        assertTrue(ProjectLoginActivity.LOGGED_IN.contains(server.url() + "_2"));
    }

    @Test
    public void registrationWithoutEmailCheckClosesAtOnceAndErrorsAreShown() {
        ProjectLoginActivity login = openRegistration("t-link");
        login.findViewById(R.id.button).performClick();
        // An empty name ends in the toast Укажите имя and leaves the activity open for another
        // try.
        waitFor(() -> "Укажите имя".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.name)).setText("Иван");
        login.findViewById(R.id.button).performClick();
        // Without an email check, the activity finishes straight after the request, and the
        // server's user is already verified.
        waitFor(login::isFinishing);
        assertEquals(1, server.users.get(0).get("verification").getAsInt());
    }

    @Test
    public void commentFieldWithoutNameOpensDeviceLogin() throws Exception {
        // The controller is kept so the poll can be paused and resumed at the end.
        org.robolectric.android.controller.ActivityController<PollActivity> controller =
                Robolectric.buildActivity(PollActivity.class, new Intent(main, PollActivity.class).putExtra("target_code", "t-poll")).setup().visible();
        PollActivity poll = controller.get();
        RecyclerView list = poll.findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        EditText comment = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editText);
        // Without a device name, the comment field takes no touch focus, and clicking it starts
        // LoginActivity.
        assertFalse(comment.isFocusableInTouchMode());
        comment.performClick();
        LoginActivity login = open(LoginActivity.class, shadowOf(poll).getNextStartedActivity());

        // The 800x400 PNG plays the part of the picked photo. The image click starts an activity
        // for a result, and receiveResult answers that intent with RESULT_OK and the file's URI.
        File photo = new File(login.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(800, 400, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        login.findViewById(R.id.imageView).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        ((EditText) login.findViewById(R.id.editText)).setText("Иван");
        login.findViewById(R.id.button).performClick();
        waitFor(login::isFinishing);

        // AccountManager must now give the typed name, and the server must hold the same name
        // under that device id, along with a non-empty avatar.
        String device = new AccountManager(login).device_id;
        assertEquals("Иван", new AccountManager(login).device_name);
        assertEquals("Иван", server.devices.get(device).get("name").getAsString());
        assertTrue(server.avatars.get(device).length > 0);

        // After a pause and resume, the first row's comment field must take touch focus, now that
        // a device name is saved.
        controller.pause().resume();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((EditText) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editText)).isFocusableInTouchMode());
    }
}
