/*
 * Registration screen: it collects a username, email and two password entries, checks them
 * locally, and hands a RegisterRequest to RegisterPresenter. The BaseActivity hooks build the
 * views, the single reusable message dialog and the logo fade animator. onCreate then starts that
 * animator after a short delay. Each failed check shows its own message in the shared dialog and
 * stops there. The presenter reports back through showDialog, which uses the same dialog.
 */
package com.lorvorio.xmini.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.RegisterRequest;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.RegisterPresenter;
import com.lorvorio.xmini.utils.ScreenUtils;
import com.lorvorio.xmini.utils.StringUtils;
import com.lorvorio.xmini.view.IRegisterView;

public class RegisterActivity extends BaseActivity<RegisterPresenter> implements IRegisterView, View.OnClickListener {
    private EditText mEtUsername;
    private EditText mEtEmail;
    private EditText mEtPwd;
    private EditText mEtRePwd;
    private CheckBox mCb;
    private TextView mTvTerms;
    private Button mBtnRegister;
    /**
     * One dialog instance serves every validation error and every presenter message; each use
     * calls show() and then swaps its text through setMsg.
     */
    private MsgShowDialog mMsgShowDialog;
    /**
     * Inflated in initData and started from onCreate's delayed runnable, so it must exist before
     * that runnable fires.
     */
    private Animator mLogoAnimator;
    private ImageView mIvLogo;

    @Override
    protected int getLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void initPresenter() {
        // The activity passes itself for both constructor arguments, and showDialog is how the
        // presenter reaches the UI.
        mPresenter = new RegisterPresenter(this, this);
    }

    @Override
    protected void initView() {
        mEtUsername = findViewById(R.id.et_username);
        mEtEmail = findViewById(R.id.et_email);
        mEtPwd = findViewById(R.id.et_pwd);
        mEtRePwd = findViewById(R.id.et_re_pwd);
        mCb = findViewById(R.id.cb);
        mTvTerms = findViewById(R.id.tv_terms);
        mBtnRegister = findViewById(R.id.btn_register);
        mIvLogo = findViewById(R.id.iv_logo);
    }

    @Override
    protected void initData() {
        mMsgShowDialog = new MsgShowDialog(this);
        initAnim();
    }

    /**
     * Loads the logo alpha animation and binds it to mIvLogo; it only plays once onCreate's
     * delayed start runs.
     */
    private void initAnim() {
        mLogoAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_xmini_logo_alpha);
        mLogoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mLogoAnimator.setTarget(mIvLogo);
    }

    @Override
    protected void initEvent() {
        mTvTerms.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start is posted 100 ms later rather than run inline, and it relies on initData
        // having already created mLogoAnimator.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogoAnimator.start();
            }
        }, 100);
    }

    /**
     * Reports a "RegisterPage" session to the application every time the screen comes back to the
     * foreground, not only on first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((XminiApplication) getApplication()).sendSession("RegisterPage");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the logo animation when the activity is destroyed.
        mLogoAnimator.end();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_terms:
                openBrowser();
                break;
            case R.id.btn_register:
                register();
                break;
        }
    }

    /**
     * Builds a page address from the app's version name and shows a chooser so the user picks
     * which app opens it.
     */
    private void openBrowser() {
        String version = ScreenUtils.getVersionName(this);
        String url = "https://vendor.example/appinfo.php?id=" + version;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(Intent.createChooser(intent, getString(R.string.please_select_the_browser)));
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so the user sees only one
     * message per tap; all inputs are trimmed first.
     */
    private void register() {
        String username = mEtUsername.getText().toString().trim();
        String email = mEtEmail.getText().toString().trim();
        String pwd = mEtPwd.getText().toString().trim();
        String rePwd = mEtRePwd.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rePwd)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.fill_in_complete_information), getString(R.string.try_again));
            return;
        }

        // Checked before the email format, so an unticked box is reported even when the email is
        // also malformed.
        if (!mCb.isChecked()) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.accepte_terms_conditions), getString(R.string.try_again));
            return;
        }

        if (!StringUtils.isEmail(email)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.enter_valid_email), getString(R.string.try_again));
            return;
        }

        if (!pwd.equals(rePwd)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.passwords_do_not_match), getString(R.string.try_again));
            return;
        }

        // Accepts 6 to 8 characters with no inner space; because of trim, index 0 can't be a
        // space, so any space yields an index above 0. Example: "abc def" (7 chars) has
        // lastIndexOf 3 and is rejected, and "abcde" fails on length.
        if (pwd.length() < 6 || pwd.length() > 8 || pwd.lastIndexOf(" ") > 0) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.password_must), getString(R.string.try_again));
            return;
        }

        // The password goes through StringUtils.md5 before it is placed in the request; the
        // confirmation field is used only for the match check.
        RegisterRequest registerRequest = new RegisterRequest(username, StringUtils.md5(pwd), email);
        mPresenter.register(registerRequest);
    }

    /**
     * IRegisterView callback: shows presenter-supplied text and button label in the shared dialog.
     */
    @Override
    public void showDialog(String content, String btnTip) {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(content, btnTip);
    }
}
