/*
 * Defines shared string constants so that other code refers to one named field instead of
 * repeating the same literal in several places.
 */
package com.lorvorio.xmini.common;

public class Constants
{
    public static final String HASH_INSTALL = "has_install";
    public static final String TOKEN = "token";
    public static final String EXIT = "exit";
    public static final String PLAY_OVER = "play_over";
    public static final String BASS = "bass";
    public static final String TREBLE = "treble";
    public static final String CLIENTIP = "client_ip";
    public static final String TRANSFERING = "transfering";
    public static final String DEVICE_MAC = "device_mac";
}
