package com.lorvorio.xmini.bean;

/**
 * Body of the "register" request. Gson writes the fields by name, so they are the server's keys.
 */
public class RegisterRequest {
    private String username;
    private String password;
    private String email;

    public RegisterRequest(String username, String password, String email) {
        this.username = username;
        this.password = password;
        this.email = email;
    }
}
