/*
 * Handles two login paths that both end by saving a TokenResp under "token" in preferences,
 * opening DeviceDetectionActivity and finishing the current activity; that activity must be a
 * LoginActivity for the cast. The Facebook path gets an access token from the SDK, logs the SDK
 * session out, and sends the token to the server through LoginModel.saveFbData. The server's id,
 * name and email plus that token then form the TokenResp. The email path gets a TokenResp straight
 * from LoginModel.uernameLogin. A LoadingDialog covers each server call, and failures show a tip
 * or a dialog.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.activity.DeviceDetectionActivity;
import com.lorvorio.xmini.activity.LoginActivity;
import com.lorvorio.xmini.bean.FbRequest;
import com.lorvorio.xmini.bean.FbResp;
import com.lorvorio.xmini.bean.LoginRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.LoadingDialog;
import com.lorvorio.xmini.model.LoginModel;
import com.lorvorio.xmini.utils.FbLoginUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.view.ILoginView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter extends BasePresenter<ILoginView> {
    private LoginModel mLoginModel;

    public LoginPresenter(Activity activity, ILoginView view) {
        super(activity, view);
        mLoginModel = new LoginModel();
    }

    public void loginByFaceBook(FbLoginUtils fbLoginUtils) {
        fbLoginUtils.login(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ((XminiApplication) mContext.getApplication())
                        .sendActionEvent("login", "login_facebook");
                // The token string is read before the logOut below, so the SDK session can end
                // while the token is still sent to the server.
                String token = loginResult.getAccessToken().getToken();
                saveFbData(token);
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }

            @Override
            public void onCancel() {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                mView.showTip(true);
            }

            @Override
            public void onError(FacebookException error) {
                // Only an authorization error clears the SDK session, but every error and every
                // cancel shows the tip.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                mView.showTip(true);
            }
        });
    }

    public void saveFbData(final String token) {
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        FbRequest fbRequest = new FbRequest(token);
        // The dialog is dismissed first on both outcomes. Any non-2xx response shows the tip, the
        // same as a network failure.
        mLoginModel.saveFbData(fbRequest, new Callback<FbResp>() {
            @Override
            public void onResponse(Call<FbResp> call, Response<FbResp> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    FbResp fbResp = response.body();
                    gotoNextActivity(fbResp, token);
                } else {
                    mView.showTip(true);
                }
            }

            @Override
            public void onFailure(Call<FbResp> call, Throwable t) {
                loadingDialog.dismiss();
                mView.showTip(true);
            }
        });

    }

    /**
     * The token is stored before navigating away; showTip(false) hides the tip that failures show
     * with true.
     */
    public void gotoNextActivity(FbResp fbResp, String token) {
        TokenResp tokenResp = new TokenResp(fbResp.getId(), token, fbResp.getName(),
                fbResp.getEmail());
        SPUtils.putObject(mContext, "token", tokenResp);
        mView.showTip(false);
        ((LoginActivity) mContext).gotoActivity(DeviceDetectionActivity.class);
        mContext.finish();
    }

    public void loginByUser(String email, String password) {
        final LoadingDialog loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        final LoginRequest loginRequest = new LoginRequest(email, password);
        mLoginModel.uernameLogin(loginRequest, new Callback<TokenResp>() {
            @Override
            public void onResponse(Call<TokenResp> call, final Response<TokenResp> response) {
                // On success the analytics event goes out at once, but saving and navigation wait
                // one second. The failure branches wait too, so the loading dialog stays up for at
                // least a second after any reply. new Handler() attaches to the looper of the
                // thread running this callback.
                if (response.isSuccessful()) {

                    ((XminiApplication) mContext.getApplication())
                            .sendActionEvent("login", "login_email");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            final TokenResp tokenResp = response.body();
                            SPUtils.putObject(mContext, "token", tokenResp);
                            ((LoginActivity) mContext).gotoActivity(DeviceDetectionActivity.class);
                            mContext.finish();
                        }
                    }, 1000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            mView.showDialog(mContext.getString(R.string.username_or_password_do_not_match),
                                    mContext.getString(R.string.try_again));
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(Call<TokenResp> call, Throwable t) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        mView.showDialog(mContext.getString(R.string.login_failed),
                                mContext.getString(R.string.try_again));
                    }
                }, 1000);
            }
        });
    }


}
