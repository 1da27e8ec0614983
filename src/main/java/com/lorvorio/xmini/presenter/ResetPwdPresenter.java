/*
 * Handles the forgotten-password flow in two steps: sendEmail asks the server to mail the user,
 * and resetPwd submits the new password. Each call builds its own loading dialog, shows it, hands
 * the request to ResetPwdModel with a Retrofit callback, and dismisses it from a runnable posted
 * with a delay. The result reaches the user through IResetPwdView: a sent-mail tip, an error
 * dialog, or a completion dialog. After a successful reset the activity finishes on its own.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.os.Handler;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.EmailRequest;
import com.lorvorio.xmini.bean.EmailResp;
import com.lorvorio.xmini.bean.ResetPwdRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.LoadingDialog;
import com.lorvorio.xmini.model.ResetPwdModel;
import com.lorvorio.xmini.utils.StringUtils;
import com.lorvorio.xmini.view.IResetPwdView;

import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPwdPresenter extends BasePresenter<IResetPwdView> {

    private ResetPwdModel mResetPwdModel;

    public ResetPwdPresenter(Activity context, IResetPwdView view) {
        super(context, view);
        mResetPwdModel = new ResetPwdModel();
    }

    /**
     * 发送邮件
     *
     * @param userEmail
     */
    public void sendEmail(String userEmail) {
        // The dialog is local and final so the anonymous callbacks can capture it; each call
        // therefore gets its own dialog.
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        // The address is wrapped in an EmailRequest as given; it is not checked here.
        EmailRequest emailRequest = new EmailRequest();
        emailRequest.setEmail(userEmail);
        mResetPwdModel.sendEmail(emailRequest, new Callback<EmailResp>() {
            @Override
            public void onResponse(Call<EmailResp> call, Response<EmailResp> response) {
                if (response.isSuccessful()) {
                    // Success waits one second, then swaps the loading dialog for the view's
                    // sent-mail tip.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            mView.eamilSendedTip();
                        }
                    }, 1000);
                } else {
                    // On an error status the raw error body is read in full into a string and
                    // searched for a fixed marker, which separates an unknown address from every
                    // other failure.
                    InputStream errorStream = response.errorBody().byteStream();
                    // Only a body containing the exact text "User not found/exists" gives the
                    // not-registered message; any other body, including an empty one, falls
                    // through to the generic failed-to-send message.
                    if (StringUtils.inputStream2String(errorStream).contains("User not found/exists")) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadingDialog.dismiss();
                                mView.showDialog("This email address is not registered.", mContext.getString(R.string.try_again));
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadingDialog.dismiss();
                                mView.showDialog(mContext.getString(R.string.failed_to_send_mail), mContext.getString(R.string.try_again));
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public void onFailure(Call<EmailResp> call, Throwable t) {
                // Reached when no HTTP response arrived at all, so it is always shown as a network
                // error.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                        mView.showDialog(mContext.getString(R.string.network_error), mContext.getString(R.string.try_again));
                    }
                }, 1000);
            }
        });
    }

    /**
     * 重置密码，设置新密码
     *
     * @param resetPwdRequest
     */
    public void resetPwd(ResetPwdRequest resetPwdRequest) {
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        // The TokenResp body is never read; only the HTTP status decides the branch.
        mResetPwdModel.resetPwd(resetPwdRequest, new Callback<TokenResp>() {
            @Override
            public void onResponse(Call<TokenResp> call, Response<TokenResp> response) {
                if (response.isSuccessful()) {
                    // The delays chain: 1500 ms after the response the completion dialog appears,
                    // and 2500 ms after that the activity finishes, about 4 seconds in all.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            mView.showDialog(mContext.getString(R.string.password_reset_complete), mContext.getString(R.string.close));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mContext.finish();
                                }
                            }, 2500);
                        }
                    }, 1500);
                } else {
                    // Any non-2xx status gives the same set-password-failed dialog; the error body
                    // is not read here, unlike sendEmail.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            mView.showDialog(mContext.getString(R.string.set_password_failed), mContext.getString(R.string.try_again));
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(Call<TokenResp> call, Throwable t) {
                // Transport failures get the same network-error dialog as sendEmail, one second
                // later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                        mView.showDialog(mContext.getString(R.string.network_error), mContext.getString(R.string.try_again));
                    }
                }, 1000);
            }
        });
    }
}
