package com.lorvorio.xmini.bean;

/**
 * The signed-in account, as the server answers login, register and password reset. It is kept
 * as JSON under the "token" key, and its presence means the user is logged in.
 */
public class TokenResp {
    private String id;
    private String token;
    private String username;
    private String email;

    public TokenResp(String id, String token, String username, String email) {
        this.id = id;
        this.token = token;
        this.username = username;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
