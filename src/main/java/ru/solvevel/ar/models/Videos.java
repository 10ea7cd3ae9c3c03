/*
 * Realm-stored video keyed by id, with its target's id, a title, view and like counts, and a liked
 * flag. Only likes and the liked flag have setters, so those are the values that can change after
 * loading.
 */
package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Videos extends RealmObject {

    @PrimaryKey
    private Integer id;
    private Integer target_id;
    private String title;
    private Integer likes;
    private Integer views;
    private Boolean is_liked;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getViews() {
        return views;
    }

    public Boolean getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(Boolean is_liked) {
        this.is_liked = is_liked;
    }
}
