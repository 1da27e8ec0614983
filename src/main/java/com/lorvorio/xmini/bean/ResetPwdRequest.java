package com.lorvorio.xmini.bean;

/**
 * Body of the "verifyresetpwd" request: the account, its new (hashed) password and the mailed
 * code.
 */
public class ResetPwdRequest {
    private String email;
    private String password;
    private String code;

    public ResetPwdRequest(String email, String password, String code) {
        this.email = email;
        this.password = password;
        this.code = code;
    }
}
