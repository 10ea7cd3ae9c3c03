/*
 * Plain, mutable holder with a setter for every field, so a project entry can be filled in step by
 * step; unlike Targets, it is not a Realm object. It carries the server the project came from, its
 * size as display text, separate flags for fully and partly downloaded, and the owning Accounts
 * object.
 */
package ru.solvevel.ar.models;

/**
 * A project as the projects screen lists it, made from its targets.
 */
public class Projects {

    private Integer id;
    private String title;
    private String size;
    private String api_url;
    private Boolean is_downloaded;
    private Boolean is_downloaded_part;
    private Accounts account;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public Boolean getIs_downloaded() {
        return is_downloaded;
    }

    public void setIs_downloaded(Boolean is_downloaded) {
        this.is_downloaded = is_downloaded;
    }

    public Boolean getIs_downloaded_part() {
        return is_downloaded_part;
    }

    public void setIs_downloaded_part(Boolean is_downloaded_part) {
        this.is_downloaded_part = is_downloaded_part;
    }

    public Accounts getAccount() {
        return account;
    }

    public void setAccount(Accounts account) {
        this.account = account;
    }
}
