/*
 * Backs the camera screen. It sends asynchronous API calls and posts the parsed results into
 * LiveData fields that the screen observes, and most failures go into one shared errors field.
 * Target loading asks a list of server base urls one after another, collecting targets, and ends
 * on the production server, whose reply also carries settings, device and token. The two project
 * lookups share a loading flag, so only one runs at a time. Logout reads one user per server from
 * Realm and unregisters them in sequence before posting to logout.
 */
package ru.solvevel.ar.viewmodels;

import android.os.Build;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvevel.ar.Application;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Accounts;
import ru.solvevel.ar.models.Devices;
import ru.solvevel.ar.models.News;
import ru.solvevel.ar.models.Settings;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Users;
import ru.solvevel.ar.restapi.CommonResponse;
import ru.solvevel.ar.utils.Utils;

public class CameraViewModel extends ViewModel {

    /**
     * Posted as {List<Targets>, Settings, Devices, token String, Boolean is_preload} when loading
     * reaches the production server, or as null when a request reports code -1.
     */
    public final MutableLiveData<Object[]> targets = new MutableLiveData<>();
    public final MutableLiveData<List<News>> news = new MutableLiveData<>();
    public final MutableLiveData<Map<String, Object>> newsLike = new MutableLiveData<>();
    public final MutableLiveData<Map<String, Object>> newsView = new MutableLiveData<>();
    /**
     * Collects error messages from every request except requestTargetView, so one observer sees
     * failures of all calls mixed together.
     */
    public final MutableLiveData<String[]> errors = new MutableLiveData<>();
    /**
     * Posted as {List<Targets>, project title String, Accounts} by both project requests.
     */
    public final MutableLiveData<Object[]> projectdevice = new MutableLiveData<>();
    /**
     * Set before a project request is sent and reset only inside its callback. While it is true,
     * further project requests return at once without sending anything.
     */
    private boolean loading = false;
    /**
     * Milliseconds of the last finished project request, initialised when the view model is
     * created.
     */
    public long loadingLast = System.currentTimeMillis();
    public final MutableLiveData<Boolean> newsOpen = new MutableLiveData<>();

    public final MutableLiveData<Boolean> logout = new MutableLiveData<>();

    /**
     * Reports a view to the server the target came from (its api_url). Each coordinate is sent
     * only when accounts need location and that coordinate is non-zero: lat 55.7 with lng 0 sends
     * lat and a null lng. The reply is not used.
     */
    public void requestTargetView(Targets target)
    {
        AccountManager accountmanager = new AccountManager(Application.context());

        boolean isneedlocation = Accounts.needLocation();
        Application.api().targetsView(target.getApi_url() +"api/v2/targets/" + target.getId() + "/view",
                accountmanager.device_id, Utils.getAndroidId(Application.context()),
                target.getUser() != null ? target.getUser().getId() : null,
                "android",
                "" + Build.VERSION.SDK_INT,
                "1.5.0",
                (isneedlocation && accountmanager.lat != 0 ? accountmanager.lat : null),
                (isneedlocation && accountmanager.lng != 0 ? accountmanager.lng : null)
                ).enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {

            }
        }));
    }

    /**
     * Reorders api_urls in place so production comes last, or appends it if missing: [P, A, B]
     * becomes [A, B, P]. The list must therefore be mutable. Only the last copy of production is
     * moved, and loadTargets stops at the first production url it reaches.
     */
    public void requestTargets(List<String> api_urls, String device_id, boolean is_preload) {
        if (api_urls.contains(Application.API_PRODUCTION)) {
            for (int i = api_urls.size() - 1; i >= 0; i--) {
                if (api_urls.get(i).equals(Application.API_PRODUCTION)) {
                    api_urls.remove(i);
                    api_urls.add(Application.API_PRODUCTION);
                    break;
                }
            }
        } else {
            api_urls.add(Application.API_PRODUCTION);
        }
        loadTargets(api_urls, 0, device_id, new ArrayList<Targets>(), is_preload);
    }

    /**
     * Requests api_urls[index], adds its targets to alltargets, then recurses with index + 1 until
     * the production url is handled. Because production is placed last, index stays within the
     * list.
     */
    private void loadTargets(List<String> api_urls, int index, String device_id, List<Targets> alltargets, boolean is_preload) {
        Application.api().targets(api_urls.get(index) + "api/v2/targets",
                device_id, Utils.getAndroidId(Application.context())).enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                // Code -1 posts null to targets, and any other non-200 code posts to errors.
                // Either way the chain stops there, and targets gathered from earlier servers are
                // not posted.
                if (code == 200) {


                    /*
                        Parse accounts
                     */
                    Map<Integer, Accounts> map = new HashMap<>();
                    // Accounts are keyed by id so each target can find its account by account_id.
                    // A target whose account is absent gets null.
                    if (body.getAsJsonObject().has("accounts")) {
                        List<Accounts> accounts = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(body.getAsJsonObject().get("accounts").getAsJsonArray(), Accounts[].class)));
                        for (int i = 0; i < accounts.size(); i++) {
                            map.put(accounts.get(i).getId(), accounts.get(i));
                        }
                    }

                    /*
                        Parse users
                     */
                    Map<Integer, Users> mapUsers = new HashMap<>();
                    // Users are keyed by account_id, not by user id, so a later user with the same
                    // account_id replaces an earlier one. Each user is tagged with this server's
                    // base url.
                    if (body.getAsJsonObject().has("users") && body.getAsJsonObject().get("users").isJsonArray()) {
                        List<Users> users = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(body.getAsJsonObject().get("users").getAsJsonArray(), Users[].class)));
                        for (int i = 0; i < users.size(); i++) {
                            users.get(i).setApi_url(api_urls.get(index));
                            mapUsers.put(users.get(i).getAccount_id(), users.get(i));
                        }
                    }

                    List<Targets> targets = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(body.getAsJsonObject().get("data").getAsJsonArray(), Targets[].class)));
                    for (int i = 0; i < targets.size(); i++) {
                        // Tagging each target with its server lets later calls, such as
                        // requestTargetView, go back to the server it came from.
                        targets.get(i).setApi_url(api_urls.get(index));
                        targets.get(i).setAccount(map.get(targets.get(i).getAccount_id()));
                        targets.get(i).setUser(mapUsers.get(targets.get(i).getAccount_id()));
                    }
                    alltargets.addAll(targets);

                    // Settings, device and token are read only from the production reply, and the
                    // result is posted once for the whole chain.
                    if (Application.API_PRODUCTION.equals(api_urls.get(index))) {
                        Settings settings = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("settings").getAsJsonObject(), Settings.class);
                        Devices device = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("device").getAsJsonObject(), Devices.class);
                        String globalToken = body.getAsJsonObject().get("token").getAsString();
                        CameraViewModel.this.targets.postValue(new Object[]{alltargets, settings, device, globalToken, is_preload});
                    } else {
                        loadTargets(api_urls, index + 1, device_id, alltargets, is_preload);
                    }
                } else if (code == -1) {
                    CameraViewModel.this.targets.postValue(null);
                } else {
                    CameraViewModel.this.errors.postValue(errors);
                }
            }
        }));
    }

    /**
     * Loads the targets, title and account of the project bound to a device code on apiUrl. The
     * account is required; the user is optional.
     */
    public void requestProjectdevice(String apiUrl, String code, String device_id) {

        if (loading) return;
        loading = true;

        Application.api().projectdevice(
                apiUrl + "api/v2/projectdevice/" + code,
                device_id, Utils.getAndroidId(Application.context())).enqueue(
                new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if (code == 200) {

                            Accounts account = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("account").getAsJsonObject(), Accounts.class);

                            Users user = null;
                            // get returns null for a missing key and JsonNull for an explicit
                            // null; both leave user null.
                            if (body.getAsJsonObject().get("user") != null && !body.getAsJsonObject().get("user").isJsonNull()) {
                                user = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("user").getAsJsonObject(), Users.class);
                                user.setApi_url(apiUrl);
                            }

                            List<Targets> targets = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(body.getAsJsonObject().get("targets").getAsJsonArray(), Targets[].class)));
                            for (int i = 0; i < targets.size(); i++) {
                                targets.get(i).setApi_url(apiUrl);
                                // A missing or non-integer project_used_auth throws inside this
                                // block. The exception is logged and setProject_used_auth is
                                // skipped for that target.
                                try {
                                    targets.get(i).setProject_used_auth(body.getAsJsonObject().get("project_used_auth").getAsInt());
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                targets.get(i).setAccount(account);
                                targets.get(i).setUser(user);
                            }

                            CameraViewModel.this.projectdevice.postValue(new Object[]{
                                    targets,
                                    body.getAsJsonObject().get("project_title").getAsString(),
                                    account
                            });
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                        // Runs after both success and error, so the next project request is
                        // allowed.
                        loading = false;
                        loadingLast = System.currentTimeMillis();
                    }
                }
                ));
    }

    /**
     * Same flow as requestProjectdevice but looked up by an individual code; targets here do not
     * get project_used_auth.
     */
    public void requestProjectIndividual(String apiUrl, String device_id, String individual_code) {

        if (loading) return;
        loading = true;

        Application.api().projectIndividual(
                apiUrl + "api/v2/project/individual",
                device_id, Utils.getAndroidId(Application.context()), individual_code).enqueue(
                new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if (code == 200) {

                            Accounts account = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("account").getAsJsonObject(), Accounts.class);

                            Users user = null;
                            if (body.getAsJsonObject().get("user") != null && !body.getAsJsonObject().get("user").isJsonNull()) {
                                user = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("user").getAsJsonObject(), Users.class);
                                user.setApi_url(apiUrl);
                            }

                            List<Targets> targets = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(body.getAsJsonObject().get("targets").getAsJsonArray(), Targets[].class)));
                            for (int i = 0; i < targets.size(); i++) {
                                targets.get(i).setApi_url(apiUrl);
                                targets.get(i).setAccount(account);
                                targets.get(i).setUser(user);
                            }

                            CameraViewModel.this.projectdevice.postValue(new Object[]{targets, body.getAsJsonObject().get("project_title").getAsString(), account});
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                        loading = false;
                        loadingLast = System.currentTimeMillis();
                    }
                }));
    }

    /**
     * Fetches one page of news. If the production url does not contain the marker substring, an
     * empty list is posted and no request is made.
     */
    public void requestNews(String api_url, String deviceid, String lang, Integer page, String tag, Boolean is_all)
    {
        if(!Application.API_PRODUCTION.contains("ar.example")) {
            news.postValue(new ArrayList<News>());
            return;
        }
        // "EN" maps to eng and any other lang to rus. The page size is fixed at 10. is_all is
        // sent as 1, 0, or null when it is null.
        Application.api().news(
                api_url + "api/v1/news",
                deviceid, Utils.getAndroidId(Application.context()),
                lang.equals("EN") ? "eng" : "rus", page,
                10, tag, is_all != null ? is_all ? 1 : 0 : null)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            News[] all = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("news").getAsJsonArray(), News[].class);
                            CameraViewModel.this.news.postValue(Arrays.asList(all));
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                    }
                }));
    }

    /**
     * Sends a like for news_id. On success it posts news_id together with the server's like count
     * and is_liked flag, so the observer can update that one item.
     */
    public void requestNewsLike(String api_url, String deviceid, final Integer news_id)
    {
        Application.api().newsLike(
                api_url + "api/v1/news/like",
                deviceid, Utils.getAndroidId(Application.context()), news_id)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            Map<String, Object> map = new HashMap<>();
                            // news_id comes from the call, not the reply, which is why the
                            // parameter is final.
                            map.put("news_id", news_id);
                            map.put("likes", body.getAsJsonObject().get("likes").getAsInt());
                            map.put("is_liked", body.getAsJsonObject().get("is_liked").getAsBoolean());
                            CameraViewModel.this.newsLike.postValue(map);
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                    }
                }));
    }

    /**
     * Same pattern as requestNewsLike, but the posted map carries the server's view count.
     */
    public void requestNewsView(String api_url, String deviceid, final Integer news_id)
    {
        Application.api().newsView(
                api_url + "api/v1/news/view",
                deviceid, Utils.getAndroidId(Application.context()), news_id)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            Map<String, Object> map = new HashMap<>();
                            map.put("news_id", news_id);
                            map.put("views", body.getAsJsonObject().get("views").getAsInt());
                            CameraViewModel.this.newsView.postValue(map);
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                    }
                }));
    }

    /**
     * On success posts true to newsOpen; the reply body is not read.
     */
    public void requestNewsOpen(String api_url, String deviceid, String news_id)
    {
        Application.api().newsOpen(
                api_url + "api/v1/news/open",
                deviceid, Utils.getAndroidId(Application.context()), news_id)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            CameraViewModel.this.newsOpen.postValue(true);
                        } else {
                            CameraViewModel.this.errors.postValue(errors);
                        }
                    }
                }));
    }

    /**
     * Collects one user per distinct api_url from Realm, and the first stored user for a url wins:
     * users on servers A, A and B give 2. With is_count true it only returns that count; otherwise
     * it also starts the logout chain.
     */
    public int requestLogouts(String device_id, boolean is_count)
    {
        List<Users> users = new ArrayList<>();
        Realm instance = Realm.getDefaultInstance();
        try
        {
            List<String> api = new ArrayList<>();
            // Copied out of Realm so the list can be used after the instance is closed.
            List<Users> all = instance.copyFromRealm(instance.where(Users.class).findAll());
            for(int i = 0; i < all.size(); i++)
            {
                if(!api.contains(all.get(i).getApi_url()))
                {
                    api.add(all.get(i).getApi_url());
                    users.add(all.get(i));
                }
            }
        } finally {
            instance.close();
        }

        if(!is_count) {
            requestLogout(users, 0, device_id);
        }
        return users.size();
    }

    /**
     * Unregisters users[index] at that user's server, then recurses with the next index. Once
     * index passes the end, logout is posted; an empty list posts it at once.
     */
    private void requestLogout(List<Users> users, int index, String device_id)
    {
        if(index >= users.size())
        {
            logout.postValue(true);
            return;
        }

        Application.api().userRemoveReg(
                users.get(index).getApi_url() + "api/v2/userRemoveReg",
                device_id, Utils.getAndroidId(Application.context()),
                users.get(index).getId()).enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                if(code == 200)
                {
                    // Each success deletes all Users rows, not only this user's row. The next
                    // servers are still contacted because the chain uses the in-memory list.
                    Realm instance = Realm.getDefaultInstance();
                    try
                    {
                        instance.beginTransaction();
                        instance.where(Users.class).findAll().deleteAllFromRealm();
                        instance.commitTransaction();

                        List<Targets> targetsWithUser = instance.where(Targets.class).isNotNull("user").findAll();
                        for(int i = 0; i < targetsWithUser.size(); i++)
                            targetsWithUser.get(i).setUser(null);

                        instance.beginTransaction();
                        instance.copyToRealmOrUpdate(targetsWithUser);
                        instance.commitTransaction();

                    } finally {
                        instance.close();
                    }

                    requestLogout(users, index + 1, device_id);
                } else {
                    // A failure stops the chain, so logout is never posted. errors is posted only
                    // when it is non-null.
                    if(errors != null)
                    {
                        CameraViewModel.this.errors.postValue(errors);
                    }
                }
            }
        }));
    }
}
