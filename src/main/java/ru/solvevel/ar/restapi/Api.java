/*
 * Declares the Retrofit endpoints the app calls, each returning the raw ResponseBody so the caller
 * parses it itself, for instance through the CommonResponse callback. Every method takes its
 * address as a @Url argument, which Retrofit resolves against the configured base URL; an absolute
 * value replaces that base outright. GET methods send their arguments as query parameters,
 * form-encoded POSTs send them as form fields, and deviceLogin sends a multipart body.
 */
package ru.solvevel.ar.restapi;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api {

    /**
     * The map entries go out as extra form fields beside the three named ones; Retrofit throws if
     * the map, any key or any value is null.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> projectLogin(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("account_id") String account_id, @FieldMap Map<String, String> array);

    @GET
    Call<ResponseBody> projectdevice(@Url String url, @Query("device_id") String device_id, @Query("phone_id") String phone_id);

    @GET
    Call<ResponseBody> targets(@Url String url, @Query("device_id") String device_id, @Query("phone_id") String phone_id);

    /**
     * Retrofit leaves out a form field whose argument is null, so a null user_id, lat or lng drops
     * from the body; Float values are sent in their string form.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> targetsView(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("user_id") Integer user_id, @Field("os") String os, @Field("os_version") String os_version, @Field("app_version") String app_version, @Field("lat") Float lat, @Field("lng") Float lng);

    /**
     * With neither fields nor parts, Retrofit sends this POST with an empty body, so any
     * parameters must be carried in the URL itself.
     */
    @POST
    Call<ResponseBody> videoView(@Url String url);

    @POST
    Call<ResponseBody> videoLike(@Url String url);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> poll(@Url String url, @Field("value") Integer value);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> projectIndividual(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("hash") String hash);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> userRemoveReg(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("user_id") Integer user_id);

    /**
     * The part name embeds a filename attribute in the Content-Disposition header, so the photo
     * arrives as a file upload named image.jpg while name stays a plain part.
     */
    @Multipart
    @POST
    Call<ResponseBody> deviceLogin(@Url String url, @Part("name") String name, @Part("photo\"; filename=\"image.jpg") RequestBody photo);

    @GET
    Call<ResponseBody> commentsGet(@Url String url, @Query("model_id") Integer model_id);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> commentsNew(@Url String url, @Field("model_id") Integer model_id, @Field("text") String text);

    @GET
    Call<ResponseBody> news(@Url String url, @Query("device_id") String device_id, @Query("phone_id") String phone_id, @Query("lang") String lang, @Query("page") Integer page, @Query("limit") Integer limit, @Query("tag") String tag, @Query("is_all") Integer is_all);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> newsView(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("news_id") Integer news_id);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> newsOpen(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("feed_id") String feed_id);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> newsLike(@Url String url, @Field("device_id") String device_id, @Field("phone_id") String phone_id, @Field("news_id") Integer news_id);

}
