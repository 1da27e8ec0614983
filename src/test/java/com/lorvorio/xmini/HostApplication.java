package com.lorvorio.xmini;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: what a phone gives the app before it starts, then the app's
 * own XminiApplication. The JVM has no native library folder, so SoLoader (Fresco) runs in its
 * test mode.
 */
public class HostApplication extends XminiApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
