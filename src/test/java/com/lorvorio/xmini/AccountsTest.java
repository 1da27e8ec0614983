/*
 * Drives the login, register and password-reset screens under Robolectric against a local
 * ApiServer, clicking views and reading the message dialog as a user would. signUp creates
 * accounts directly through the API, so each screen test starts from a known user. Answers from
 * the server arrive off the main thread, so those tests poll through await, which sleeps and
 * advances the main looper until a condition holds. Input-check tests assert right after the click
 * and expect the dialog without any wait.
 */
package com.lorvorio.xmini;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvorio.stub.ApiServer;
import com.lorvorio.xmini.activity.DeviceDetectionActivity;
import com.lorvorio.xmini.activity.LoginActivity;
import com.lorvorio.xmini.activity.RegisterActivity;
import com.lorvorio.xmini.activity.ResetPwdActivity;
import com.lorvorio.xmini.bean.LoginRequest;
import com.lorvorio.xmini.bean.RegisterRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.http.ApiStores;
import com.lorvorio.xmini.http.HttpClient;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens and the server check against the API stand-in. HttpClient
 * keeps the base URL of its first call for the whole Robolectric sandbox (shared by test classes),
 * so each test starts a fresh stand-in on the one port picked for this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * One address is used throughout, so signUp, the screens and the saved token all refer to the
     * same account.
     */
    private static final String EMAIL = "lea@example.com";

    private ApiServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = ApiServer.start();
        // Fails at once if HttpClient points anywhere but this server, instead of letting every
        // later request miss it.
        assertEquals(ApiServer.url(), HttpClient.retrofit(ApiServer.url()).baseUrl().toString());
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, so the next test can start its own server.
        ApiServer.stopRunning();
    }

    @Test
    public void registeredUserLogsIn() throws Exception {
        // The account is made through the API, so only the login screen is under test here.
        signUp(EMAIL, "secret1");
        LoginActivity login = login();
        logIn(login, EMAIL, "secret1");
        await(() -> started(login, DeviceDetectionActivity.class));
        // await never fails by itself, so this assert is what reports a timeout.
        assertTrue(started(login, DeviceDetectionActivity.class));
        // Login saves the account as JSON under "token"; reading back the e-mail shows the
        // server's answer was kept.
        assertEquals(EMAIL, SPUtils.getObject(login, "token", TokenResp.class).getEmail());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerAddsAccountAndCloses() throws Exception {
        RegisterActivity register = open(login(), R.id.tv_register, RegisterActivity.class);
        fillRegister(register, "Lea", EMAIL, "secret1", "secret1", true);
        click(register, R.id.btn_register);
        await(register::isFinishing);
        assertTrue(register.isFinishing());
        // Logging in through the API with the MD5 of the password proves the screen sent the
        // password hashed in the same way.
        assertTrue(api().usernameLogin(new LoginRequest(EMAIL, StringUtils.md5("secret1")))
                .execute().isSuccessful());
    }

    @Test
    public void resetPasswordWithMailedCode() throws Exception {
        signUp(EMAIL, "secret1");
        ResetPwdActivity reset = open(login(), R.id.tv_reset_pwd, ResetPwdActivity.class);
        type(reset, R.id.et_email, EMAIL);
        click(reset, R.id.btn_continue);
        View codeStep = reset.findViewById(R.id.layout_pwd);
        // The code step appears only after the server has accepted the address.
        await(codeStep::isShown);
        assertEquals("An email has been sent with a verification code", dialogText());
        // The first mail in the server's outbox carries the code the screen expects the user to
        // type.
        ApiServer.Mail mail = mServer.outbox().get(0);
        assertEquals(EMAIL, mail.to);
        type(reset, R.id.et_code, mail.code);
        type(reset, R.id.et_pwd, "newpwd1");
        type(reset, R.id.et_re_pwd, "newpwd1");
        click(reset, R.id.btn_reset_pwd);
        await(() -> "Password reset complete".equals(dialogText()));
        assertEquals("Password reset complete", dialogText());
        await(reset::isFinishing);
        assertTrue(reset.isFinishing());
        // The new password works through the API, so the reset reached the server.
        assertTrue(api().usernameLogin(new LoginRequest(EMAIL, StringUtils.md5("newpwd1")))
                .execute().isSuccessful());
    }

    @Test
    public void facebookLogin() throws Exception {
        LoginActivity login = login();
        // The sign-in result carries a token. The name and e-mail checked below come from the
        // server's answer for that token.
        facebookAnswers(login, Activity.RESULT_OK, "fb-token-ada");
        await(() -> started(login, DeviceDetectionActivity.class));
        assertTrue(started(login, DeviceDetectionActivity.class));
        TokenResp saved = SPUtils.getObject(login, "token", TokenResp.class);
        // The saved token is the Facebook token itself.
        assertEquals("fb-token-ada", saved.getToken());
        assertEquals("Ada Lane", saved.getUsername());
        assertEquals("ada.lane@example.com", saved.getEmail());
    }

    @Test
    public void serverCheckAnswersItsState() throws Exception {
        signUp(EMAIL, "secret1");
        Map<?, ?> state = api().getTest().execute().body();
        // Gson reads JSON numbers in a Map as Double, hence 1.0: these are the counts after the
        // one signUp.
        assertEquals(1.0, state.get("users"));
        assertEquals(1.0, state.get("tokens"));
    }

    @Test
    public void loginChecksInput() {
        LoginActivity login = login();
        // With every field empty, the missing-input message comes first.
        click(login, R.id.btn_login);
        assertEquals("Please fill in all the information", dialogText());
        // "short" has 5 characters and the next address has no "@". Both give the same mismatch
        // message, asserted without waiting.
        logIn(login, EMAIL, "short");
        assertEquals("The username or password do not match", dialogText());
        logIn(login, "lea.example.com", "secret1");
        assertEquals("The username or password do not match", dialogText());
        // No check passed, so no next screen was started.
        assertFalse(started(login, DeviceDetectionActivity.class));
    }

    @Test
    public void registerChecksInput() {
        RegisterActivity register = open(login(), R.id.tv_register, RegisterActivity.class);
        // Each row holds username, e-mail, password, repeat and the expected message, and breaks
        // exactly one rule. For example, "secret123" has 9 characters, one over the 8 allowed.
        String[][] cases = {
                {"", EMAIL, "secret1", "secret1", "Please fill in all the information"},
                {"Lea", EMAIL, "secret1", "secret1", "Please accept the terms and conditions"},
                {"Lea", "lea@example", "secret1", "secret1", "Please enter a valid email address"},
                {"Lea", EMAIL, "secret1", "secret2", "The passwords do not match"},
                {"Lea", EMAIL, "secret123", "secret123", "Password must be 6-8 characters"},
        };
        for (String[] c : cases) {
            // The terms box is ticked in every row except the one that expects the terms message.
            fillRegister(register, c[0], c[1], c[2], c[3], !c[4].contains("terms"));
            click(register, R.id.btn_register);
            assertEquals(c[4], dialogText());
        }
        assertFalse(register.isFinishing());
        click(register, R.id.tv_terms);
        // The terms link starts a chooser rather than one fixed app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(register).getNextStartedActivity().getAction());
    }

    @Test
    public void resetChecksInput() {
        ResetPwdActivity reset = open(login(), R.id.tv_reset_pwd, ResetPwdActivity.class);
        // An address with nothing after "@" is refused before any request.
        type(reset, R.id.et_email, "lea@");
        click(reset, R.id.btn_continue);
        assertEquals("Please enter a valid email address", dialogText());
        // Each row holds code, password, repeat and the expected message. "12345" has 5
        // characters, one under the 6 required. These checks answer without the server step coming
        // first.
        String[][] cases = {
                {"", "secret1", "secret1", "Please fill in all the information"},
                {"123456", "secret1", "secret2", "The passwords do not match"},
                {"123456", "12345", "12345", "Password must be 6-8 characters"},
        };
        for (String[] c : cases) {
            type(reset, R.id.et_code, c[0]);
            type(reset, R.id.et_pwd, c[1]);
            type(reset, R.id.et_re_pwd, c[2]);
            click(reset, R.id.btn_reset_pwd);
            assertEquals(c[3], dialogText());
        }
    }

    @Test
    public void serverRefusals() throws Exception {
        signUp(EMAIL, "secret1");
        LoginActivity login = login();
        // "wrong12" has 7 characters, so it passes the local checks and the refusal comes from the
        // server.
        logIn(login, EMAIL, "wrong12");
        awaitDialog("The username or password do not match");

        RegisterActivity register = open(login, R.id.tv_register, RegisterActivity.class);
        // This is the same e-mail as signUp used, so the server refuses a second account.
        fillRegister(register, "Lea", EMAIL, "other12", "other12", true);
        click(register, R.id.btn_register);
        awaitDialog("Email already exists.");
        assertFalse(register.isFinishing());

        ResetPwdActivity reset = open(login, R.id.tv_reset_pwd, ResetPwdActivity.class);
        type(reset, R.id.et_email, "nobody@example.com");
        click(reset, R.id.btn_continue);
        awaitDialog("This email address is not registered.");
        // A refused address triggers no mail.
        assertTrue(mServer.outbox().isEmpty());

        // A cancelled sign-in shows the tip at once, without waiting.
        facebookAnswers(login, Activity.RESULT_CANCELED, null);
        assertTrue(login.findViewById(R.id.tv_tip).isShown());
        // A fresh screen whose tip is still hidden, so seeing the tip shown proves the server
        // refused the unknown token.
        LoginActivity unknown = login();
        facebookAnswers(unknown, Activity.RESULT_OK, "fb-token-nobody");
        View tip = unknown.findViewById(R.id.tv_tip);
        await(tip::isShown);
        assertTrue(tip.isShown());
        assertFalse(started(unknown, DeviceDetectionActivity.class));
    }

    @Test
    public void noServer() throws Exception {
        // With nothing listening, every request fails at the connection.
        ApiServer.stopRunning();
        LoginActivity login = login();
        logIn(login, EMAIL, "secret1");
        // The login screen reports the failed connection as "Login failed", while the register
        // screen reports it as "Network error".
        awaitDialog("Login failed");

        RegisterActivity register = open(login, R.id.tv_register, RegisterActivity.class);
        fillRegister(register, "Lea", EMAIL, "secret1", "secret1", true);
        click(register, R.id.btn_register);
        awaitDialog("Network error");
    }

    /** Types the e-mail and password into the login screen and clicks Login. */
    private static void logIn(Activity login, String email, String pwd) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_pwd, pwd);
        click(login, R.id.btn_login);
    }

    private static LoginActivity login() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and accept clicks.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Clicks the view that starts the screen, then starts that screen as the system would. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        click(from, viewId);
        // Robolectric records started intents instead of launching them. This removes the one the
        // click queued.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the recorded intent, so it receives whatever extras the click
        // put there.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps "Login with Facebook" and answers the sign-in screen it starts. */
    private static void facebookAnswers(Activity login, int result, String token) {
        click(login, R.id.btn_fb_login);
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.LOGIN", asked.getAction());
        // Delivers the result as if the Facebook screen had returned, with the token in the
        // "access_token" extra.
        shadowOf(login).receiveResult(asked, result, new Intent().putExtra("access_token", token));
    }

    private static void fillRegister(Activity register, String name, String email, String pwd,
                                     String rePwd, boolean terms) {
        type(register, R.id.et_username, name);
        type(register, R.id.et_email, email);
        type(register, R.id.et_pwd, pwd);
        type(register, R.id.et_re_pwd, rePwd);
        ((CheckBox) register.findViewById(R.id.cb)).setChecked(terms);
    }

    private static void signUp(String email, String pwd) throws IOException {
        // Registers with the MD5 of the password, the same form the screens send, so logins made
        // through the screens match.
        assertTrue(api().register(new RegisterRequest("Lea", StringUtils.md5(pwd), email))
                .execute().isSuccessful());
    }

    private static ApiStores api() {
        // No URL is passed, so this relies on the base URL that startServer gave HttpClient.
        return HttpClient.retrofit().create(ApiStores.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean started(Activity from, Class<?> screen) {
        // Unlike open, peek leaves the intent queued, so started can be checked both before and
        // after waiting.
        Intent next = shadowOf(from).peekNextStartedActivity();
        // Compares class names, because the intent names its target by component.
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    /** The message of the dialog on top, null when that is not a message dialog. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog, or one without a tv_msg view, gives null.
        TextView msg = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_msg);
        return msg == null ? null : msg.getText().toString();
    }

    private static void awaitDialog(String text) throws InterruptedException {
        await(() -> text.equals(dialogText()));
        // Asserts after waiting, because await returns silently when its time runs out.
        assertEquals(text, dialogText());
    }

    /**
     * The answer comes on OkHttp's thread and is posted to the main looper; the presenters then
     * post their own delays. Idles 100 ms of looper time a step, for at most 20 s of it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The 10 ms real sleep lets the network thread post its answer. Idling the looper then
        // runs that post and any delays it schedules.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
