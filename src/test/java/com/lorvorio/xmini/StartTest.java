/*
 * Robolectric tests of the app's start. Launching through PhoneStart gives the login screen, which
 * starts device detection and finishes within 600 ms when a token is stored, and stays put for 3 s
 * when none is. The list screen shows the first-run dialog when has_install is unset, and not once
 * it is true.
 */
package com.lorvorio.xmini;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lorvorio.xmini.activity.DeviceDetectionActivity;
import com.lorvorio.xmini.activity.LoginActivity;
import com.lorvorio.xmini.activity.SelectActivity;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.dialog.FirstInfoDialog;
import com.lorvorio.xmini.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts at the login screen, and the first-run dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void savedTokenGoesOnToDeviceDetectionAfterTheLogo() throws Exception {
        SPUtils.putObject(RuntimeEnvironment.getApplication(), "token",
                new TokenResp("7", "secret-token", "ann", "ann@example.com"));

        Activity login = PhoneStart.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(login instanceof LoginActivity);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DeviceDetectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutTokenTheLoginScreenStays() throws Exception {
        Activity login = PhoneStart.launch();
        // Three seconds is well past the 600 ms that the token case needs, so a late forward would
        // have shown up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The screen must still show its Login button, start nothing and stay open.
        assertTrue(PhoneStart.screenText(login).contains("[button] Login"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void firstRunDialogShowsWhileHasInstallIsUnset() {
        Robolectric.buildActivity(SelectActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof FirstInfoDialog && first.isShowing());

        // Clearing the recorded dialogs makes getLatestDialog reflect only the second screen.
        ShadowDialog.reset();
        // Once has_install is true, a new list screen must not open with the first-run dialog.
        SPUtils.put(RuntimeEnvironment.getApplication(), "has_install", true);
        Robolectric.buildActivity(SelectActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof FirstInfoDialog);
    }
}
