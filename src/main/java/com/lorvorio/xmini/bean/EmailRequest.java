package com.lorvorio.xmini.bean;

/**
 * Body of the "resetpwd" request, which asks the server to mail a reset code to this address.
 */
public class EmailRequest {
    private String email;

    public EmailRequest() {
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
