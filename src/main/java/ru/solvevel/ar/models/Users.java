package ru.solvevel.ar.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The registration of this device in an account; api_url is the server it came from.
 */
public class Users extends RealmObject {

    @PrimaryKey
    private Integer id;
    private Integer account_id;
    private Integer verification;
    private String api_url;

    public Integer getId() {
        return id;
    }

    public Integer getAccount_id() {
        return account_id;
    }

    public Integer getVerification() {
        return verification;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }
}
