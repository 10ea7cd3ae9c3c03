/*
 * Sends per-video actions for a target (recording a view, toggling a like, posting and loading
 * comments) and publishes the results through LiveData. Each URL is the target's api_url plus a
 * path built from the target id and, for views and likes, the video id. A non-200 reply joins its
 * message lines with newlines into the single errors string. A successful comment post chains into
 * a reload, so the comments list refreshes without a further call from the caller.
 */
package ru.solvevel.ar.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import ru.solvevel.ar.Application;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.restapi.CommonResponse;

public class VideoViewModel extends ViewModel {

    /**
     * Holds a two-element array: index 0 is the Boolean is_liked and index 1 is the Integer likes
     * count.
     */
    public final MutableLiveData<Object[]> like;
    public final MutableLiveData<List<Comments>> comments;

    public final MutableLiveData<String> errors;

    public VideoViewModel() {
        like = new MutableLiveData<>();
        comments = new MutableLiveData<>();
        errors = new MutableLiveData<>();
    }

    /**
     * Only records the view; its empty callback ignores every outcome, so nothing is posted on
     * success or failure.
     */
    public void requestVideoView(final Targets target, Integer id) {
        Call<ResponseBody> call = Application.api().videoView(target.getApi_url()
                + "api/v1/targets/" + target.getId() + "/video/" + id + "/view");
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
            }
        }));
    }

    public void requestVideoLike(final Targets target, Integer id) {
        Call<ResponseBody> call = Application.api().videoLike(target.getApi_url()
                + "api/v1/targets/" + target.getId() + "/video/" + id + "/like");
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
                if (code == 200) {
                    like.postValue(new Object[]{
                            response.getAsJsonObject().get("is_liked").getAsBoolean(),
                            response.getAsJsonObject().get("likes").getAsInt()
                    });

                } else {
                    errors.postValue(TextUtils.join("\n", message));
                }
            }
        }));
    }

    /**
     * id is final because the callback passes it on to requestCommentsGet.
     */
    public void requestCommentsNew(final Targets target, final Integer id, String comment) {
        Call<ResponseBody> call = Application.api().commentsNew(target.getApi_url()
                + "api/v1/targets/" + target.getId() + "/comments", id, comment);
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
                if (code == 200) {
                    // Reloads the whole list so that observers of comments see the new entry.
                    requestCommentsGet(target, id);
                } else {
                    errors.postValue(TextUtils.join("\n", message));
                }
            }
        }));
    }

    /**
     * For comments the video id is a separate argument rather than part of the path.
     */
    public void requestCommentsGet(final Targets target, Integer id) {
        Call<ResponseBody> call = Application.api().commentsGet(target.getApi_url()
                + "api/v1/targets/" + target.getId() + "/comments", id);
        call.enqueue(new CommonResponse(new CommonResponse.Callback() {
            @Override
            public void onResponse(CommonResponse call, int code, String[] message, JsonElement response) {
                if (code == 200) {
                    // Gson maps each element of the comments array to a Comments object. Each
                    // reply replaces the list in full.
                    Comments[] comments = new GsonBuilder().create().fromJson(response.getAsJsonObject().get("comments")
                            .getAsJsonArray(), Comments[].class);
                    // Qualified with VideoViewModel.this because the local array named comments
                    // hides the field.
                    VideoViewModel.this.comments.postValue(Arrays.asList(comments));
                } else {
                    errors.postValue(TextUtils.join("\n", message));
                }
            }
        }));
    }
}
