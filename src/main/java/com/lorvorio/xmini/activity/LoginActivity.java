/*
 * Login screen that doubles as a splash. With a stored token it fades in the logo and, after 1.5
 * seconds, opens DeviceDetectionActivity and closes itself; without one it waits 0.5 seconds and
 * then fades in the logo and the login form. Email login is checked locally and passed to the
 * presenter with an MD5 hash of the password. Facebook login goes through FbLoginUtils, whose
 * callback manager is fed every activity result. Pending delayed steps and both animators are
 * stopped in onDestroy.
 */
package com.lorvorio.xmini.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.LoginPresenter;
import com.lorvorio.xmini.utils.FbLoginUtils;
import com.lorvorio.xmini.utils.FontManger;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.StringUtils;
import com.lorvorio.xmini.view.ILoginView;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity<LoginPresenter> implements ILoginView, View.OnClickListener {

    /**
     * Container of the login form, the target of mAlphaAnimator.
     */
    private RelativeLayout mRlAlapha;
    private EditText mEtEmail;
    private EditText mEtPwd;
    private TextView mBtnLogin;
    private TextView mBtnFbLogin;
    private TextView mTvRegister;
    private TextView mTvResetPwd;
    private RelativeLayout mLayoutRoot;
    private TextView mTvTip;
    private MsgShowDialog mMsgShowDialog;
    private Animator mLogoAnimator;
    private Animator mAlphaAnimator;
    private FbLoginUtils mFbLoginUtils;
    /**
     * Token read from preferences in initData; null when absent or unreadable, which shows the
     * login form instead of skipping ahead.
     */
    private TokenResp mTokenResp;
    private ImageView mIvLogo;
    /**
     * Holds the delayed steps of the splash, dropped when the screen is destroyed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void initPresenter() {
        mPresenter = new LoginPresenter(this, this);
    }

    @Override
    protected void initView() {
        mRlAlapha = findViewById(R.id.rl_alpha_bg);
        mEtEmail = findViewById(R.id.et_email);
        mEtPwd = findViewById(R.id.et_pwd);
        mBtnLogin = findViewById(R.id.btn_login);
        mTvRegister = findViewById(R.id.tv_register);
        mTvResetPwd = findViewById(R.id.tv_reset_pwd);
        mLayoutRoot = findViewById(R.id.layout_root);
        mTvTip = findViewById(R.id.tv_tip);
        mBtnFbLogin = findViewById(R.id.btn_fb_login);
        mIvLogo = findViewById(R.id.iv_logo);
    }

    @Override
    protected void initData() {
        mFbLoginUtils = new FbLoginUtils(this);
        // Built with default text; showDialog and the login checks set the message again before
        // showing it.
        mMsgShowDialog = new MsgShowDialog(this, getString(R.string.fill_in_complete_information),
                getString(R.string.try_again));
        initAnim();
        try {
            mTokenResp = SPUtils.getObject(this, "token", TokenResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads mLayoutRoot and mTokenResp, which only initView and initData set.
        FontManger.changeFonts(mLayoutRoot, this);
        // A saved token skips the form: only the logo animates before the jump, and finish()
        // removes this screen from the back stack.
        if (mTokenResp != null) {
            mLogoAnimator.start();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoActivity(DeviceDetectionActivity.class);
                    finish();
                }
            }, 1500);
        } else {
            // Without a token both animations start after 500 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLogoAnimator.start();
                    mAlphaAnimator.start();
                }
            }, 500);
        }

    }

    @Override
    protected void onResume() {
        // Reports a visit to the login page to the application on every resume.
        super.onResume();
        ((XminiApplication) getApplication()).sendSession("LoginPage");
    }

    private void initAnim() {
        mLogoAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_xmini_logo_alpha);
        // The logo fade eases in and out; the form fade keeps whatever its resource sets.
        mLogoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mLogoAnimator.setTarget(mIvLogo);
        mAlphaAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_info_alpha);
        mAlphaAnimator.setTarget(mRlAlapha);
    }

    @Override
    protected void initEvent() {
        mBtnLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mTvResetPwd.setOnClickListener(this);
        mBtnFbLogin.setOnClickListener(this);
    }

    @Override
    public void showTip(boolean isShow) {
        if (isShow) {
            mTvTip.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the tip keeps its space and the layout does not shift.
            mTvTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showDialog(String content, String btnTip) {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(content, btnTip);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending jump or animation start so neither runs on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        // Ending the animators stops any that are still running.
        mAlphaAnimator.end();
        mLogoAnimator.end();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, since the Facebook SDK picks out its own login result by
        // request code.
        mFbLoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                //登录
                String email = mEtEmail.getText().toString().trim();
                String pwd = mEtPwd.getText().toString().trim();
                // Both fields are trimmed first, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                    mMsgShowDialog.show();
                    mMsgShowDialog.setMsg(getString(R.string.fill_in_complete_information),
                            getString(R.string.try_again));
                } else if (pwd.length() < 6 || pwd.length() > 8 ||
                        pwd.lastIndexOf(" ") > 0 || !StringUtils.isEmail(email)) {
                    // After trimming, a space can be neither first nor last, so lastIndexOf(" ") >
                    // 0 rejects any inner space. For example "ab cdef" gives 2 and fails. Lengths
                    // outside 6 to 8 and a malformed email fail too, all with the same mismatch
                    // message and no server call.
                    mMsgShowDialog.show();
                    mMsgShowDialog.setMsg(getString(R.string.username_or_password_do_not_match),
                            getString(R.string.try_again));
                } else {
                    // Only the MD5 hash of the trimmed password reaches the presenter.
                    mPresenter.loginByUser(email, StringUtils.md5(pwd));
                }
                break;
            // Facebook login uses the same FbLoginUtils whose callback manager receives
            // onActivityResult.
            case R.id.btn_fb_login:
                //facebook
                mPresenter.loginByFaceBook(mFbLoginUtils);
                break;
            case R.id.tv_register:
                //注册
                gotoActivity(RegisterActivity.class);
                break;
            case R.id.tv_reset_pwd:
                //重置密码
                gotoActivity(ResetPwdActivity.class);
                break;
            default:
                break;
        }
    }
}
