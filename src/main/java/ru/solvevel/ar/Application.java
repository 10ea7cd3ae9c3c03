package ru.solvevel.ar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;

import io.realm.Realm;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.restapi.Api;
import ru.solvevel.ar.utils.TrustAllManager;

public class Application extends android.app.Application {

    /**
     * The main server; the "api_url" of the start intent replaces it.
     */
    public static String API_PRODUCTION = "https://ar.example/";

    /**
     * Every request and answer of api(), for support (copied by a long press on the start button).
     */
    public static final StringBuffer httpLog = new StringBuffer();

    private static Application instance;
    private static Api api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        api = null;
        Realm.init(this);
        Fresco.initialize(this);
    }

    public static Context context() {
        return instance;
    }

    /**
     * Every URL of Api is given in full, so the base URL is never used for a request.
     */
    public static synchronized Api api() {
        if (api == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(chain -> {
                // Tells the server which device asks, also on requests whose form has no device id.
                AccountManager accountManager = new AccountManager(context());
                Request.Builder builder = chain.request().newBuilder();
                if (accountManager.token != null) builder.header("Authorization", "Bearer " + accountManager.token);
                if (accountManager.device_id != null) builder.header("Device-Id", accountManager.device_id);
                Request request = builder.build();

                httpLog.append("--> ").append(request.method()).append(' ').append(request.url()).append('\n');
                Response response = chain.proceed(request);
                httpLog.append("<-- ").append(response.code()).append(' ').append(request.url()).append('\n')
                        .append(response.peekBody(64 * 1024).string()).append('\n');
                return response;
            });
            try {
                TrustAllManager trustManager = new TrustAllManager();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                client.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (Exception e) {
                e.printStackTrace();
            }

            api = new Retrofit.Builder()
                    .baseUrl("https://ar.example/")
                    .client(client.build())
                    // Answers come on the main thread, as Retrofit does on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }
}
