/*
 * Checks and downloads the files of AR projects into the app's data directory, driven by Realm
 * Targets records and per-target marker records. A project is the set of Targets sharing api_url
 * and project_id, and getProjects rates each one through downloadProject in check mode. The walk
 * over targets and their files recurses between downloadTargetInProject and downloadFileInTarget.
 * It counts synchronously in check mode, while in download mode it fetches each missing file on a
 * new thread and resumes on the UI thread. Each Realm instance is opened and closed within one
 * method, and only detached copies leave it.
 */
package ru.solvevel.ar.utils;

import android.app.Activity;
import android.content.Context;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import ru.solvevel.ar.adapters.ProjectsAdapter;
import ru.solvevel.ar.models.Projects;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.TargetsEdited;
import ru.solvevel.ar.models.TargetsImageEdited;

public class ProjectsManager {

    /**
     * Must be an Activity when downloading, because the continuation casts it to post back to the
     * UI thread; its data directory holds one folder per target code.
     */
    private Context context;
    /**
     * May be null, in which case a finished download refreshes no list.
     */
    private ProjectsAdapter adapter;
    private OkHttpClient client;

    public ProjectsManager(Context context, ProjectsAdapter adapter, OkHttpClient client) {
        this.context = context;
        this.adapter = adapter;
        this.client = client;
    }

    /**
     * Only targets whose project_used_download is 1 are considered. A project gets is_downloaded
     * when every target is complete and is_downloaded_part when only some are; both false means
     * none are.
     */
    public List<Projects> getProjects() {
        List<Projects> projects = new ArrayList<>();

        List<Targets> targets = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            targets = realm.copyFromRealm(realm.where(Targets.class).equalTo("project_used_download",1).findAll());
        } finally {
            realm.close();
        }

        Map<String, Targets> items = new HashMap<>();
        for (int i = 0; i < targets.size(); i++) {
            // The key keeps projects with the same id on different servers apart; the first target
            // seen for each key supplies the project's title, size and account.
            String key = targets.get(i).getApi_url() + "_" + targets.get(i).getProject_id();
            if (items.get(key) == null) {
                items.put(key, targets.get(i));
            }
        }

        // HashMap iteration order is unspecified, so the list does not follow the Realm query
        // order.
        for (Map.Entry<String, Targets> entry : items.entrySet()) {
            Targets target = entry.getValue();
            Projects project = new Projects();
            project.setId(target.getProject_id());
            project.setTitle(target.getProject_title());
            project.setSize(target.getProject_folder_size() + " Мб");
            project.setApi_url(target.getApi_url());
            // Check mode only reads Realm and the file system and never touches the adapter, so
            // calling it here during an adapter refresh cannot start another refresh.
            int itemsDownloadedCount = downloadProject(project, true);
            project.setIs_downloaded(itemsDownloadedCount == 2);
            project.setIs_downloaded_part(itemsDownloadedCount == 1);
            project.setAccount(target.getAccount());
            projects.add(project);
        }

        return projects;
    }

    /**
     * Removes the project's marker records and files but leaves its Targets records untouched, so
     * a project still flagged for download keeps appearing in getProjects, now rated as not
     * downloaded.
     */
    public void deleteProject(Projects project) {
        List<Targets> targets = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            targets = realm.copyFromRealm(realm.where(Targets.class)
                        .equalTo("api_url", project.getApi_url())
                        .and()
                        .equalTo("project_id", project.getId())
                        .findAll());

            // A single transaction covers the marker deletions of all targets, so they commit
            // together.
            realm.beginTransaction();
            for (int i =0; i < targets.size(); i++) {
                TargetsEdited targetsEdited = realm.where(TargetsEdited.class).equalTo("target_code", targets.get(i).getCode()).findFirst();
                if (targetsEdited != null) {
                    targetsEdited.deleteFromRealm();
                }
                TargetsImageEdited targetsImageEdited = realm.where(TargetsImageEdited.class).equalTo("target_code", targets.get(i).getCode()).findFirst();
                if (targetsImageEdited != null) {
                    targetsImageEdited.deleteFromRealm();
                }
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        // This runs after close, on the detached copies. The entries inside each target folder
        // and inside its media subfolders are deleted.
        for (int i = 0; i < targets.size(); i++) {
            File fileOrDirectory = new File(this.context.getApplicationInfo().dataDir + "/" + targets.get(i).getCode());
            if (fileOrDirectory.isDirectory()) {
                // Deletion goes one level deep, matching the layout a download creates: files
                // directly in the target folder or in one media subfolder.
                for (String child : fileOrDirectory.list()) {
                    File entry = new File(fileOrDirectory, child);
                    if (entry.isDirectory()) {
                        for (String inner : entry.list()) {
                            new File(entry, inner).delete();
                        }
                    }
                    entry.delete();
                }
            }

        }
    }

    /**
     * Returns 2 when every target is complete or the project has no targets, 1 when some are and 0
     * when none are. In download mode the synchronous walk returns 0 as soon as a fetch is handed
     * to a thread, and returns targets.size() only when nothing needed fetching, so the result is
     * then 0 or 2.
     */
    public int downloadProject(Projects project, boolean checkAllDownloaded) {
        List<Targets> targets = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            targets = realm.copyFromRealm(realm.where(Targets.class)
                    .equalTo("api_url", project.getApi_url())
                    .and()
                    .equalTo("project_id", project.getId())
                    .findAll());
        } finally {
            realm.close();
        }
        if (targets.size() > 0) {
            int result = downloadTargetInProject(0, targets, project, checkAllDownloaded, 0);
            // In check mode, 3 targets with 2 complete make the walk return 2, which is neither 0
            // nor 3, so the project rates 1.
            if (result == 0) {
                return 0;
            } else if (result == targets.size()) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 2; // normal downloaded
        }
    }

    /**
     * Walks the targets by index through recursion; targetIndex equal to size ends the walk. In
     * download mode, the end updates the adapter and reloads the project list.
     */
    private int downloadTargetInProject(int targetIndex, List<Targets> targets, Projects project, boolean checkAllDownloaded, int downloadedCount) {
        // The end is reached either synchronously or, in download mode, from the last UI-thread
        // continuation, where the return value is discarded.
        if (targetIndex == targets.size()) {
            if (checkAllDownloaded) {
                return downloadedCount;
            }
            if (adapter != null) {
                adapter.setProjectDownloaded(project);
                // getProjects re-rates every project in check mode, so the refreshed list reflects
                // the markers just written for the last target.
                List<Projects> projects = getProjects();
                adapter.setProjects(projects);
            }
            return targets.size();
        }
        Targets target = targets.get(targetIndex);

        TargetsEdited targetsEdited = null;
        TargetsImageEdited targetsImageEdited = null;
        Realm realm = Realm.getDefaultInstance();
        try {
            targetsEdited = realm.where(TargetsEdited.class).equalTo("target_code", target.getCode()).findFirst();
            if (targetsEdited != null) {
                targetsEdited = realm.copyFromRealm(targetsEdited);
            }
            targetsImageEdited = realm.where(TargetsImageEdited.class).equalTo("target_code", target.getCode()).findFirst();
            if (targetsImageEdited != null) {
                targetsImageEdited = realm.copyFromRealm(targetsImageEdited);
            }
        } finally {
            realm.close();
        }

        // A TargetsEdited marker whose edited_at differs from the target's counts as absent. Every
        // file of the target is then treated as missing, and in download mode it is fetched again
        // even if it exists.
        if ((targetsEdited != null) && (!targetsEdited.getEdited_at().equals(target.getEdited_at()))) {
            targetsEdited = null;
        }

        // The image marker is compared separately: target.jpg is listed only when that marker is
        // missing or stale, so a current image is neither checked nor fetched.
        List<String> files = new ArrayList<>();
        // IMAGE
        if ((targetsImageEdited == null) || (!targetsImageEdited.getEdited_at().equals(target.getEdited_at()))) {
            files.add("target.jpg");
        }
        // Types not named below list no content files, leaving at most target.jpg.
        switch (target.getType()) {
            case "image":
            case "chat":
            case "webinar":
            case "photo":
            case "social":
            case "document":
            case "menu":
            case "course":
            case "poll":
            case "book":
            case "test":
            case "youtube":
            case "link":
                // CONTENT
                files.add("content.png");
                break;
            case "video":
                files.add("video.mp4");
                break;
            case "presentation":
                // Pages are numbered from 0: a content_count of 3 lists p-0.jpg, p-1.jpg and
                // p-2.jpg, followed by presentation.pdf.
                for (int i = 0; i < target.getContent_count(); i++) {
                    files.add("presentation/p-" + i + ".jpg");
                }
                files.add("presentation.pdf");
                break;
            case "contact":
                files.add("contact.png");
                files.add("content.png");
                break;
            case "bvideo":
                files.add("content.png");
                for (int i = 0; i < target.getVideos().size(); i++) {
                    files.add("videos/" + target.getVideos().get(i).getId() + ".mp4");
                }
                break;
            case "gallery":
                // The gallery file name is the item id followed directly by its ext value, with
                // nothing inserted between them.
                for (int i = 0; i < target.getGalleries().size(); i++) {
                    files.add("gallery/" + target.getGalleries().get(i).getId() + target.getGalleries().get(i).getExt());
                }
                break;
            case "audio":
                for (int i = 0; i < target.getAudios().size(); i++) {
                    files.add("audios/" + target.getAudios().get(i).getId() + ".mp3");
                }
                files.add("content.png");
                break;
        }

        return downloadFileInTarget(targetIndex, targets, project, files, 0, targetsEdited, checkAllDownloaded, downloadedCount,0);
    }

    /**
     * Handles the file at fileIndex of the target at targetIndex. In check mode, items counts the
     * files found present, and the target counts as downloaded only when items reaches
     * files.size().
     */
    private int downloadFileInTarget(int targetIndex, final List<Targets> targets, final Projects project, final List<String> files, final int fileIndex, final TargetsEdited targetsEdited, final boolean checkAllDownloaded, final int downloadedCount, int items) {
        Targets target = targets.get(targetIndex);
        // An empty list takes this branch at once, and in check mode 0 equals 0 items, so such a
        // target counts as downloaded.
        if (fileIndex == files.size()) {
            int targetsDownloaded = downloadedCount;
            // complete looks at every listed file on disk regardless of markers, whereas items
            // counted only the files whose marker was current.
            boolean complete = true;
            for (String file : files) {
                complete &= new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/" + file).exists();
            }
            if (checkAllDownloaded) {
                if (files.size() == items) {
                    targetsDownloaded = downloadedCount + 1;
                }
            } else if (complete) {

                // Download mode writes both markers once every file is in place (a failed fetch
                // leaves none), so the next check treats the target as current.
                Realm realm = Realm.getDefaultInstance();
                try {
                    TargetsEdited newTargetsEdited = new TargetsEdited();
                    newTargetsEdited.setTarget_code(target.getCode());
                    newTargetsEdited.setEdited_at(target.getEdited_at());
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(newTargetsEdited);
                    realm.commitTransaction();

                    // The image marker is looked up again as a managed record, and the transaction
                    // starts before setEdited_at because Realm allows changes to a managed record
                    // only inside one.
                    TargetsImageEdited targetsImageEdited = realm.where(TargetsImageEdited.class).equalTo("target_code", target.getCode()).findFirst();
                    realm.beginTransaction();
                    if (targetsImageEdited == null) {
                        targetsImageEdited = new TargetsImageEdited();
                        targetsImageEdited.setTarget_code(target.getCode());
                    }
                    targetsImageEdited.setEdited_at(target.getEdited_at());
                    realm.copyToRealmOrUpdate(targetsImageEdited);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }
            // In download mode this call runs on the UI thread after the target's last fetch has
            // finished.
            return downloadTargetInProject(targetIndex + 1, targets, project, checkAllDownloaded, targetsDownloaded);
        } else {

            String file = files.get(fileIndex);

            String filename = context.getApplicationInfo().dataDir + "/" + target.getCode() + "/" + file;
            final File localFile = new File(filename);

            // A file is skipped only when it exists and the edit marker is current; in check mode
            // each such file adds 1 to items.
            if (localFile.exists() && (targetsEdited != null)) {
                return downloadFileInTarget(targetIndex, targets, project, files, fileIndex + 1, targetsEdited, checkAllDownloaded, downloadedCount, checkAllDownloaded ? items + 1 : items);
            } else {
                // Check mode never downloads: a missing or stale file moves the walk on without
                // raising items.
                if (checkAllDownloaded) {
                    return downloadFileInTarget(targetIndex, targets, project, files, fileIndex + 1, targetsEdited, checkAllDownloaded, downloadedCount, items);
                } else {
                    // Each fetch runs on its own thread, and the next file is handled only after
                    // that thread ends, so files and targets download one at a time.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // The target folder is made before any media subfolder because mkdir
                            // creates only the last path element.
                            File dir = new File(context.getApplicationInfo().dataDir + "/" + target.getCode());
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            if (target.getType().equals("presentation")) {
                                dir = new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/presentation");
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                            } else if (target.getType().equals("gallery")) {
                                dir = new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/gallery");
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                            } else if (target.getType().equals("bvideo")) {
                                dir = new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/videos");
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                            } else if (target.getType().equals("audio")) {
                                dir = new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/audios");
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                            }

                            try {
                                // The address is built from api_url, a fixed path segment, then
                                // the account, project and target ids and the file's relative
                                // path, mirroring the local layout under the target folder.
                                Request request = new Request.Builder()
                                        .url(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/" + file)
                                        .build();
                                // try-with-resources closes the response, and with it the body
                                // stream, whether the copy succeeds or throws.
                                try (Response response = client.newCall(request).execute()) {
                                    if (!response.isSuccessful()) {
                                        throw new IOException("HTTP " + response.code() + " " + file);
                                    }
                                    // The Okio file sink truncates an existing file, so a stale
                                    // copy is overwritten from the start.
                                    localFile.createNewFile();
                                    try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(localFile))) {
                                        bufferedSink.writeAll(response.body().source());
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // No file is left for a failed fetch, so the target is not
                                // marked complete and the file is fetched again.
                                localFile.delete();
                            }

                            ((Activity)context).runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    // Runs whether the fetch succeeded or failed, and runs on the
                                    // UI thread, so the marker writes and the adapter update at
                                    // the end of the walk happen there.
                                    downloadFileInTarget(targetIndex, targets, project, files, fileIndex + 1, targetsEdited, checkAllDownloaded, downloadedCount, items);
                                }
                            });
                        }
                    };

                    Thread th = new Thread(r);
                    th.start();
                }
            }
        }
        return 0;
    }
}
