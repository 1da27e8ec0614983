package com.lorvorio.xmini.bean;

/**
 * Answer of the "resetpwd" request, read by Gson. Only its success is used; the message is the
 * server's text about the mail sent.
 */
public class EmailResp {
    private String message;

    public String getMessage() {
        return message;
    }
}
