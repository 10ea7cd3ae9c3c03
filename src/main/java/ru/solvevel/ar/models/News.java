/*
 * Realm-stored news item with a title, tag, image, link and comment URL, plus view and like
 * counters and flags for liked, big and inside. It has no primary key, so Realm's insert-or-update
 * by key does not apply to it. Only views, likes and the liked flag have setters, so these are the
 * values the app can change after loading.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;

public class News extends RealmObject {

    private Integer id;
    private String title;
    private String tag;
    private String image;
    private String link;
    private String comment_url;
    private Integer views;
    private Integer likes;
    private Boolean is_liked;
    private Boolean is_big;
    private Boolean is_inside;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getComment_url() {
        return comment_url;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Boolean getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(Boolean is_liked) {
        this.is_liked = is_liked;
    }

    public Boolean getIs_big() {
        return is_big;
    }

    public Boolean getIs_inside() {
        return is_inside;
    }
}
