package com.lorvorio.xmini;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: what a phone gives the app before it starts, then the app's
 * own XminiApplication. The JVM has no native library folder, so SoLoader (Fresco) runs in its
 * test mode. The VM is named as a phone's (Dalvik), so that Retrofit, as on a phone, delivers its
 * callbacks on the main thread; it reads the name once, at its first use.
 */
public class HostApplication extends XminiApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        System.setProperty("java.vm.name", "Dalvik");
        super.onCreate();
    }
}
