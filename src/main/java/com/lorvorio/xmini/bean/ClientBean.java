package com.lorvorio.xmini.bean;

import java.io.Serializable;

/**
 * A member of a party as the host lists it: its Wi-Fi address and user name. Serializable so the
 * list can go to the guests screen in an Intent extra.
 */
public class ClientBean implements Serializable {
    private String ip;
    private String name;
    /**
     * 1 for the host itself, 0 for a guest.
     */
    private int type;
    /**
     * Whether this member holds the speaker; every member joins without it.
     */
    private boolean hasSpeaker;

    public ClientBean(String ip, String name, int type, boolean hasSpeaker) {
        this.ip = ip;
        this.name = name;
        this.type = type;
        this.hasSpeaker = hasSpeaker;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }
}
