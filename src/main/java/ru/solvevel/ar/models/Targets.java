/*
 * Realm-stored target that keys on code rather than on the numeric id. It records the server and
 * project it belongs to, the size and position of its content over the image, content counts, link
 * and text, poll tallies, and lists of audios, photos, videos, galleries and links. Setters exist
 * only for the fields that can be rewritten after loading: server, auth flag, edited_at, poll
 * values, account and user.
 */
package ru.solvevel.ar.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A target image and the content shown on it; code is the name the tracker knows it by.
 */
public class Targets extends RealmObject {

    /**
     * Not the primary key, so Realm does not keep it unique; lookups such as the tests' go by
     * code.
     */
    private Integer id;
    @PrimaryKey
    private String code;
    private String type;
    /**
     * The server the target was fetched from. It is settable so that targets loaded from a
     * non-default server can carry that server's address, as the project-code test checks.
     */
    private String api_url;
    private Integer account_id;
    private Integer project_id;
    private String project_title;
    private Float project_folder_size;
    private Integer project_used_download;
    private Integer project_used_auth;
    /**
     * Version stamp of the target. The renderer's download status is keyed by code + edited_at +
     * file name, so a changed edited_at starts from fresh keys instead of reusing an old loaded
     * status.
     */
    private String edited_at;
    private Integer width;
    private Integer height;
    /**
     * Placement of the content over the target image: x and y are floats, while the width and
     * height below are whole numbers.
     */
    private Float position_x;
    private Float position_y;
    private Integer position_width;
    private Integer position_height;
    private Integer content_width;
    private Integer content_height;
    private Integer content_count;
    private String content_link;
    private String content_text;
    /**
     * These flags are stored as Integer rather than Boolean, unlike the Boolean flags in News and
     * Videos.
     */
    private Integer is_comments;
    private Integer is_image_exist;
    /**
     * The chosen poll value and both tallies have setters, so the app can change them after the
     * target is loaded.
     */
    private Integer poll_value;
    private Integer poll_likes;
    private Integer poll_dislikes;
    /**
     * Account and user can both be attached or replaced after loading through their setters.
     */
    private Accounts account;
    private Users user;
    /**
     * Content items of each kind are held as Realm lists. They have only getters, so callers
     * change them through the returned list.
     */
    private RealmList<Audios> audios;
    private RealmList<Photos> photos;
    private RealmList<Videos> videos;
    private RealmList<Galleries> galleries;
    private RealmList<Links> links;

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public Integer getAccount_id() {
        return account_id;
    }

    public Integer getProject_id() {
        return project_id;
    }

    public String getProject_title() {
        return project_title;
    }

    public Float getProject_folder_size() {
        return project_folder_size;
    }

    public Integer getProject_used_auth() {
        return project_used_auth;
    }

    public void setProject_used_auth(Integer project_used_auth) {
        this.project_used_auth = project_used_auth;
    }

    public String getEdited_at() {
        return edited_at;
    }

    public void setEdited_at(String edited_at) {
        this.edited_at = edited_at;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Float getPosition_x() {
        return position_x;
    }

    public Float getPosition_y() {
        return position_y;
    }

    public Integer getPosition_width() {
        return position_width;
    }

    public Integer getPosition_height() {
        return position_height;
    }

    public Integer getContent_width() {
        return content_width;
    }

    public Integer getContent_height() {
        return content_height;
    }

    public Integer getContent_count() {
        return content_count;
    }

    public String getContent_link() {
        return content_link;
    }

    public String getContent_text() {
        return content_text;
    }

    public Integer getIs_comments() {
        return is_comments;
    }

    public Integer getIs_image_exist() {
        return is_image_exist;
    }

    public Integer getPoll_value() {
        return poll_value;
    }

    public void setPoll_value(Integer poll_value) {
        this.poll_value = poll_value;
    }

    public Integer getPoll_likes() {
        return poll_likes;
    }

    public void setPoll_likes(Integer poll_likes) {
        this.poll_likes = poll_likes;
    }

    public Integer getPoll_dislikes() {
        return poll_dislikes;
    }

    public void setPoll_dislikes(Integer poll_dislikes) {
        this.poll_dislikes = poll_dislikes;
    }

    public Accounts getAccount() {
        return account;
    }

    public void setAccount(Accounts account) {
        this.account = account;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public RealmList<Audios> getAudios() {
        return audios;
    }

    public RealmList<Photos> getPhotos() {
        return photos;
    }

    public RealmList<Videos> getVideos() {
        return videos;
    }

    public RealmList<Galleries> getGalleries() {
        return galleries;
    }

    public RealmList<Links> getLinks() {
        return links;
    }
}
