package com.lorvorio.xmini.bean;

/**
 * Body of the "facebook" request: the access token the Facebook sign-in returned.
 */
public class FbRequest {
    private String token;

    public FbRequest(String token) {
        this.token = token;
    }
}
