package com.lorvorio.xmini;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvorio.stub.ApiServer;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.dialog.LoadingDialog;
import com.lorvorio.xmini.http.HttpClient;
import com.lorvorio.xmini.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric plays the phone. It opens the app as a launcher would, from the
 * manifest's launcher intent, lets the screen settle and prints what it shows. The stand-in of the
 * vendor's API server runs meanwhile; -Dsteps="..." (see accountStep) drives the account screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        HttpClient.retrofit(ApiServer.url());
        System.out.println("API stand-in at " + ApiServer.url() + ", Facebook tokens in "
                + ApiServer.FACEBOOK_ACCOUNTS);
        try {
            Activity screen = launch();
            System.out.println(screenText(screen));
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println(">> " + step.trim());
                    accountStep(screen, step.trim().split("\\s+"), server);
                }
            }
        } finally {
            ApiServer.stopRunning();
        }
    }

    /**
     * One step from the login screen, typed and clicked as a person would: "login EMAIL PASSWORD",
     * "register NAME EMAIL PASSWORD", "reset EMAIL NEWPASSWORD" (the code is read from the
     * stand-in's outbox) or "facebook TOKEN" (the sign-in screen answers with that token). Prints
     * the screen it ends on, its message and the screen it starts.
     */
    static void accountStep(Activity login, String[] step, ApiServer server) throws Exception {
        Activity screen = login;
        if (step[0].equals("login")) {
            type(login, R.id.et_email, step[1]);
            type(login, R.id.et_pwd, step[2]);
            click(login, R.id.btn_login);
        } else if (step[0].equals("register")) {
            screen = open(login, R.id.tv_register);
            type(screen, R.id.et_username, step[1]);
            type(screen, R.id.et_email, step[2]);
            type(screen, R.id.et_pwd, step[3]);
            type(screen, R.id.et_re_pwd, step[3]);
            ((CheckBox) screen.findViewById(R.id.cb)).setChecked(true);
            click(screen, R.id.btn_register);
        } else if (step[0].equals("reset")) {
            screen = open(login, R.id.tv_reset_pwd);
            type(screen, R.id.et_email, step[1]);
            click(screen, R.id.btn_continue);
            settle(screen);
            List<ApiServer.Mail> outbox = server.outbox();
            type(screen, R.id.et_code, outbox.isEmpty() ? "" : outbox.get(outbox.size() - 1).code);
            type(screen, R.id.et_pwd, step[2]);
            type(screen, R.id.et_re_pwd, step[2]);
            click(screen, R.id.btn_reset_pwd);
        } else if (step[0].equals("facebook")) {
            click(login, R.id.btn_fb_login);
            Intent signIn = shadowOf(login).getNextStartedActivity();
            shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                    new Intent().putExtra("access_token", step[1]));
        }
        settle(screen);
    }

    private static Activity open(Activity from, int viewId) throws Exception {
        click(from, viewId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Idles the main looper until the loading dialog is gone (the answer comes on OkHttp's thread),
     * then past the presenters' delays; prints the screen, its message, what it started and the
     * saved token. Closes the message, as its button would.
     */
    private static void settle(Activity screen) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(100));
        }
        looper.idleFor(Duration.ofSeconds(3));
        System.out.print(screenText(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder out = new StringBuilder("-- message --\n");
            collect(dialog.getWindow().getDecorView(), out);
            System.out.print(out);
            dialog.dismiss();
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("-> started " + next.getComponent().getShortClassName());
        }
        if (screen.isFinishing()) {
            System.out.println("-> " + screen.getClass().getSimpleName() + " closed");
        }
        TokenResp token = SPUtils.getObject(screen, "token", TokenResp.class);
        System.out.println(token == null ? "(no token saved)\n" : "(token saved for "
                + token.getUsername() + " <" + token.getEmail() + ">)\n");
    }

    /** Starts the manifest's launcher activity in the app and idles past its first animations. */
    static Activity launch() throws Exception {
        XminiApplication app = (XminiApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** The screen's title and every text, field and button a person sees on it, one a line. */
    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            out.append("[field] ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(view.isClickable() ? "[button] " : "").append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
