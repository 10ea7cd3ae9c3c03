/*
 * Runs a two-step project sign-up for a target's account: one request registers the user, the
 * other checks whether that account is verified. Both build the URL from the target's api_url plus
 * a fixed path and send the device id and the Android id. Results reach observers only through the
 * three LiveData fields, and both requests share errors, so an observer of errors cannot tell
 * which request failed.
 */
package ru.solvevel.ar.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import ru.solvevel.ar.Application;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Users;
import ru.solvevel.ar.restapi.CommonResponse;
import ru.solvevel.ar.utils.Utils;

public class ProjectLoginViewModel extends ViewModel {

    /**
     * Receives the server's sendemail flag after registration, or false when that flag cannot be
     * read.
     */
    public final MutableLiveData<Boolean> login;
    public final MutableLiveData<Boolean> verification;
    /**
     * Holds the raw message array from CommonResponse for any code a request does not handle
     * itself.
     */
    public final MutableLiveData<String[]> errors;

    public ProjectLoginViewModel() {
        login = new MutableLiveData<>();
        verification = new MutableLiveData<>();
        errors = new MutableLiveData<>();
    }

    public void requestProjectLogin(final Targets target, String device_id, Map<String, String> data) {
        Call<ResponseBody> call = Application.api().projectLogin(target.getApi_url()
                        + "api/v2/userReg"
                , device_id
                , Utils.getAndroidId(Application.context())
                , target.getAccount_id()+""
                , data);
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
                if (code == 200) {
                    try {
                        // If sendemail is absent, JsonObject.get returns null and this line
                        // throws, so the catch posts false instead of an error.
                        login.postValue(response.getAsJsonObject().get("sendemail").getAsBoolean());
                    } catch (Exception e) {
                        e.printStackTrace();
                        login.postValue(false);
                    }
                } else {
                    errors.postValue(message);
                }
            }
        }));
    }

    public void requestProjectLoginVerify(final Targets target, String device_id) {
        Call<ResponseBody> call = Application.api().targets(target.getApi_url()
                        + "api/v2/targets"
                , device_id, Utils.getAndroidId(Application.context()));
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
                if (code == 200) {
                    // Keyed by account id, so if an id appears twice the later entry wins; a
                    // missing or non-array users field leaves the map empty, which yields false
                    // below.
                    Map<Integer, Users> users = new HashMap<>();
                    if (response.getAsJsonObject().has("users") && response.getAsJsonObject().get("users").isJsonArray()) {
                        ArrayList<Users> userArrayList = new ArrayList<>(Arrays.asList(new GsonBuilder().create().fromJson(response.getAsJsonObject().get("users").getAsJsonArray(), Users[].class)));
                        for (int i = 0; i < userArrayList.size(); i++) {
                            users.put(userArrayList.get(i).getAccount_id(), userArrayList.get(i));
                        }
                    }
                    // Only the target's own account counts, and its verification must equal
                    // exactly 1; a value such as 0 or 2 is unverified.
                    boolean isVerify = (users.get(target.getAccount_id()) != null
                            && users.get(target.getAccount_id()).getVerification() == 1);
                    verification.postValue(isVerify);
                } else if(code == -1){
                    verification.postValue(false);
                } else {
                    errors.postValue(message);
                }
            }
        }));
    }
}
