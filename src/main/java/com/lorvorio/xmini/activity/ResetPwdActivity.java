/*
 * Two-step password reset screen: the first step takes an email and asks ResetPwdPresenter to send
 * a code. When the presenter calls eamilSendedTip, the email section is hidden and the
 * new-password section is shown. The second step checks the new password and code and sends a
 * ResetPwdRequest built from the stored email. A single MsgShowDialog carries all errors and
 * presenter messages, and a logo fade animation starts shortly after creation.
 */
package com.lorvorio.xmini.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.ResetPwdRequest;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.ResetPwdPresenter;
import com.lorvorio.xmini.utils.FontManger;
import com.lorvorio.xmini.utils.StringUtils;
import com.lorvorio.xmini.view.IResetPwdView;

public class ResetPwdActivity extends BaseActivity<ResetPwdPresenter> implements IResetPwdView, View.OnClickListener {
    private RelativeLayout mLayoutRoot;
    private RelativeLayout mLayoutEmail;
    private RelativeLayout mLayoutPwd;
    private EditText mEtEamil;
    private EditText mEtPwd;
    private EditText mEtRePwd;
    private EditText mEtCode;
    private Button mBtnContinue;
    private Button mBtnResetPwd;
    /**
     * Holds the email from the last Continue tap and links the two steps; resetPwd reads it
     * instead of the email field.
     */
    private String mEmail;
    private MsgShowDialog mMsgShowDialog;
    private ImageView mIvLogo;
    private Animator mLogoAnimator;

    @Override
    protected int getLayout() {
        return R.layout.activity_reset_pwd;
    }

    @Override
    protected void initPresenter() {
        mPresenter = new ResetPwdPresenter(this, this);
    }

    @Override
    protected void initView() {
        mLayoutRoot = findViewById(R.id.activity_reset_pwd);
        mLayoutEmail = findViewById(R.id.layout_email);
        mLayoutPwd = findViewById(R.id.layout_pwd);
        mEtEamil = findViewById(R.id.et_email);
        mEtPwd = findViewById(R.id.et_pwd);
        mEtRePwd = findViewById(R.id.et_re_pwd);
        mEtCode = findViewById(R.id.et_code);
        mBtnContinue = findViewById(R.id.btn_continue);
        mBtnResetPwd = findViewById(R.id.btn_reset_pwd);
        mIvLogo = findViewById(R.id.iv_logo);
    }

    @Override
    protected void initData() {
        // Built with the "email sent" text as its initial message, and later reused for every
        // error through setMsg.
        mMsgShowDialog = new MsgShowDialog(this, getString(R.string.an_email_has_been_sent));
        initAnim();
    }

    private void initAnim() {
        mLogoAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_xmini_logo_alpha);
        mLogoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mLogoAnimator.setTarget(mIvLogo);
    }

    @Override
    protected void initEvent() {
        mBtnContinue.setOnClickListener(this);
        mBtnResetPwd.setOnClickListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs mLayoutRoot to have been found in initView before this point, because changeFonts
        // walks that layout.
        FontManger.changeFonts(mLayoutRoot, this);
        // Delays the logo animation by 100 ms; mLogoAnimator is created in initData.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogoAnimator.start();
            }
        }, 100);
    }

    /**
     * Reports a "ResetPwdPage" session every time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((XminiApplication) getApplication()).sendSession("ResetPwdPage");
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
            case R.id.btn_continue:
                sendEmail();
                break;
            case R.id.btn_reset_pwd:
                resetPwd();
                break;
        }
    }

    /**
     * Second step: it validates the new password and the code, then submits them together with the
     * email saved by sendEmail.
     */
    private void resetPwd() {
        String pwd = mEtPwd.getText().toString().trim();
        String rePwd = mEtRePwd.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rePwd) || TextUtils.isEmpty(code)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.fill_in_complete_information), getString(R.string.try_again));
            return;
        }

        if (!pwd.equals(rePwd)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.passwords_do_not_match), getString(R.string.try_again));
            return;
        }

        // Same rule as registration: 6 to 8 characters and no space after trimming. For example,
        // "pass word" is 9 characters and fails on length, and "ab cd12" has lastIndexOf 2 and
        // fails on the space.
        if (pwd.length() < 6 || pwd.length() > 8 || pwd.lastIndexOf(" ") > 0) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.password_must), getString(R.string.try_again));
            return;
        }

        // If no email was entered in the first step, the method returns without any message to the
        // user.
        if (TextUtils.isEmpty(mEmail)) {
            return;
        }

        // The password is passed through StringUtils.md5 before it is placed in the request,
        // alongside the stored email and the entered code.
        ResetPwdRequest resetPwdRequest = new ResetPwdRequest(mEmail, StringUtils.md5(pwd), code);
        mPresenter.resetPwd(resetPwdRequest);
    }

    /**
     * First step: it records the email and asks the presenter to send it a code.
     */
    private void sendEmail() {
        // mEmail is assigned before the format check, so it holds whatever was last typed even
        // when the check then fails.
        mEmail = mEtEamil.getText().toString().trim();

        if (TextUtils.isEmpty(mEmail) || !StringUtils.isEmail(mEmail)) {
            mMsgShowDialog.show();
            mMsgShowDialog.setMsg(getString(R.string.enter_valid_email), getString(R.string.try_again));
            return;
        }

        mPresenter.sendEmail(mEmail);
    }

    /**
     * Presenter callback once the email is sent: it shows a confirmation with a Close label and
     * swaps the email section for the password section. INVISIBLE keeps the email section's space
     * in the layout.
     */
    @Override
    public void eamilSendedTip() {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(getString(R.string.an_email_has_been_sent), getString(R.string.close));
        mLayoutEmail.setVisibility(View.INVISIBLE);
        mLayoutPwd.setVisibility(View.VISIBLE);
    }

    /**
     * Generic presenter callback that shows the given text and button label in the shared dialog.
     */
    @Override
    public void showDialog(String content, String tip) {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(content, tip);
    }
}
