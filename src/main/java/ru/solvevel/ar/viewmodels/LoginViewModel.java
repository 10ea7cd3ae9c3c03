/*
 * Sends a device login to the target's server, optionally with a JPEG photo, and posts the
 * returned device or the error list to LiveData observed by the screen. Nothing is kept between
 * calls.
 */
package ru.solvevel.ar.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import ru.solvevel.ar.Application;
import ru.solvevel.ar.models.Devices;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.restapi.CommonResponse;

public class LoginViewModel extends ViewModel {

    public final MutableLiveData<Devices> device = new MutableLiveData<>();
    public final MutableLiveData<String[]> errors = new MutableLiveData<>();

    /**
     * A null image_path sends a null file part. Otherwise the file at that path is sent with type
     * image/jpeg; the path is not checked here.
     */
    public void requestDeviceLogin(Targets target, String image_path, String device_id)
    {
        RequestBody requestFile = null;
        if(image_path != null) {
            File file = new File(image_path);
            requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        }

        Application.api().deviceLogin(target.getApi_url() + "api/v1/device/login", device_id, requestFile)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            // The device is parsed from the reply's device object; a missing key
                            // throws.
                            Devices device = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("device").getAsJsonObject(), Devices.class);
                            LoginViewModel.this.device.postValue(device);
                        } else {
                            LoginViewModel.this.errors.postValue(errors);
                        }
                    }
                }));
    }
}
