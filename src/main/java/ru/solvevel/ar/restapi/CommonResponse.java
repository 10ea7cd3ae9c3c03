/*
 * Turns a Retrofit ResponseBody callback into one Callback call carrying a status code, messages
 * and the parsed JSON. A 2xx body is parsed, and its optional boolean status field chooses between
 * 200 and 400; a missing field counts as 200. A 401 also shows a toast, and a transport failure
 * reports -1. Callers can attach a payload and read it back from the instance the callback
 * receives.
 */
package ru.solvevel.ar.restapi;

import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.solvevel.ar.Application;

public class CommonResponse implements retrofit2.Callback<ResponseBody> {

    private Callback cb;

    public CommonResponse (Callback cb) {
        this.cb = cb;
    }
    /**
     * Carries caller context through to the Callback, which gets this instance as its first
     * argument; setPayload returns this for chaining.
     */
    private Object payload = null;

    public static final CommonResponse NONE = new CommonResponse();

    private CommonResponse () {

    }

    public interface Callback {
        void onResponse (CommonResponse commonResponse, int status, String[] messages, JsonElement element );
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ArrayList<String> mess = new ArrayList<>();
        mess.add("Ошибка");
        // These defaults stand for any non-2xx code other than 401, so a 404 and a 500 both reach
        // the callback as 400 with the default message and null JSON.
        int status = 400;
        JsonElement json = null;
        if (response.code() >= 200 && response.code() < 300) {
            String jstring = null;

            try {
                jstring = response.body().string();
                json = new JsonParser().parse(jstring);
                // A 2xx body that is not a JSON object lands in the catch as 500; for "[1]" the
                // parse succeeds first, so json still holds the array. A false status with no
                // message field also ends there.
                if (json.getAsJsonObject().has("status")) {
                    if (!json.getAsJsonObject().get("status").getAsBoolean()) {
                        mess.clear();
                        mess.add(json.getAsJsonObject().get("message").getAsString());
                    } else {
                        status = 200;
                    }
                } else {
                    status = 200;
                }
            } catch (Exception e) {
                status = 500;
                mess.clear();
                mess.add("BAD_FORMAT");
            }
        } else if (response.code() == 401) {
            status = 401;
            mess.clear();
            mess.add("Необходимо авторизоваться");
            Toast.makeText(Application.context(),"Необходимо авторизоваться",Toast.LENGTH_LONG).show();
        }
        if (cb != null)
            try {
                cb.onResponse(this, status, mess.toArray(new String[0]), json);
            } catch( Exception e ) {
                e.printStackTrace();
            }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (cb != null)
            try {
                cb.onResponse(this, -1, new String[]{"Нет подключения к интернету: " + t.getMessage() }, null);
            } catch( Exception e ) {
                e.printStackTrace();
            }
    }

    public Object getPayload() {
        return payload;
    }

    public CommonResponse setPayload(Object payload) {
        this.payload = payload;
        return this;
    }
}
