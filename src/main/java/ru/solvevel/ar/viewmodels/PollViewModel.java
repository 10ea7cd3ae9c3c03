/*
 * Reads and writes a target's poll and comments on the server the target came from, posting
 * results to LiveData. After a comment is added, the full comment list is fetched again, so the
 * comments field receives the whole list rather than only the new entry. Errors are joined with
 * newlines into one string, whereas the other view models post the array.
 */
package ru.solvevel.ar.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.List;

import ru.solvevel.ar.Application;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.restapi.CommonResponse;

public class PollViewModel extends ViewModel {

    public final MutableLiveData<Object[]> poll = new MutableLiveData<>();
    public final MutableLiveData<List<Comments>> comments = new MutableLiveData<>();
    public final MutableLiveData<String> errors = new MutableLiveData<>();

    /**
     * Sends the chosen poll value. On success it posts {poll_value, poll_likes, poll_dislikes,
     * edited_at} in that order: three ints and then a String. Observers read the array by
     * position.
     */
    public void requestPollValue(Targets target, final Integer poll)
    {
        Application.api().poll(target.getApi_url() + "api/v1/targets/" + target.getId() + "/poll", poll)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            PollViewModel.this.poll.postValue(new Object[]{
                                    body.getAsJsonObject().get("poll_value").getAsInt(),
                                    body.getAsJsonObject().get("poll_likes").getAsInt(),
                                    body.getAsJsonObject().get("poll_dislikes").getAsInt(),
                                    body.getAsJsonObject().get("edited_at").getAsString(),
                            });
                        } else {
                            // Joins the messages one per line, so ["a", "b"] becomes "a\nb".
                            PollViewModel.this.errors.postValue(TextUtils.join("\n", errors));
                        }
                    }
                }));
    }

    public void requestCommentsNew(Targets target, String message)
    {
        Application.api().commentsNew(target.getApi_url() + "api/v1/targets/" + target.getId() + "/comments", null, message)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            // The reply does not return the new comment, so the whole list is
                            // reloaded with a second request.
                            requestCommentsGet(target);
                        } else {
                            PollViewModel.this.errors.postValue(TextUtils.join("\n", errors));
                        }
                    }
                }));
    }

    /**
     * Fetches every comment of the target and posts them as a fixed-size list wrapped around the
     * parsed array.
     */
    public void requestCommentsGet(Targets target)
    {
        Application.api().commentsGet(target.getApi_url() + "api/v1/targets/" + target.getId() + "/comments", null)
                .enqueue(new CommonResponse(new CommonResponse.Callback() {
                    @Override
                    public void onResponse(CommonResponse response, int code, String[] errors, JsonElement body) {
                        if(code == 200)
                        {
                            Comments[] all = new GsonBuilder().create().fromJson(body.getAsJsonObject().get("comments").getAsJsonArray(), Comments[].class);
                            PollViewModel.this.comments.postValue(Arrays.asList(all));
                        } else {
                            PollViewModel.this.errors.postValue(TextUtils.join("\n", errors));
                        }
                    }
                }));
    }
}
