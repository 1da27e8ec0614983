package com.lorvorio.xmini.bean;

/**
 * Answer of the "facebook" request, read by Gson: the account the token belongs to.
 */
public class FbResp {
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
