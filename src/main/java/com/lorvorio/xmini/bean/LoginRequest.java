package com.lorvorio.xmini.bean;

/**
 * Body of the "login" request. Gson writes the fields by name, so they are the server's keys.
 */
public class LoginRequest {
    private String email;
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
