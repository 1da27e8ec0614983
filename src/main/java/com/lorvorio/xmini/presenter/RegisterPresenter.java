/*
 * Drives the registration screen: register shows a loading dialog, passes the request to
 * RegisterModel with a Retrofit callback, and reacts to the outcome after a one-second delay. A
 * successful response sends a "registeration" action event through XminiApplication, then closes
 * the dialog and finishes the activity. An unsuccessful HTTP response and a transport failure each
 * end by showing a message dialog on the view. One dialog is built in the constructor and shared
 * by every register call.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.os.Handler;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.RegisterRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.LoadingDialog;
import com.lorvorio.xmini.model.RegisterModel;
import com.lorvorio.xmini.view.IRegisterView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterPresenter extends BasePresenter<IRegisterView> {

    private RegisterModel mRegisterModel;
    private LoadingDialog mLoadingDialog;

    public RegisterPresenter(Activity context, IRegisterView view) {
        super(context, view);
        // The model is created once here and serves every later register call.
        mRegisterModel = new RegisterModel();

        //loading
        mLoadingDialog = new LoadingDialog(context);
    }

    /**
     * 注册
     *
     * @param registerRequest
     */
    public void register(RegisterRequest registerRequest) {
        // The dialog stays up until one of the three delayed runnables below dismisses it.
        mLoadingDialog.show();
        mRegisterModel.register(registerRequest, new Callback<TokenResp>() {
            @Override
            public void onResponse(Call<TokenResp> call, Response<TokenResp> response) {
                if (response.isSuccessful()) {
                    ((XminiApplication) mContext.getApplication()).sendActionEvent("registeration", "registeration");
                    // Dismissing and finishing wait one second, so the loading dialog remains
                    // visible briefly even after a fast reply.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mLoadingDialog.dismiss();
                            mContext.finish();
                        }
                    }, 1000);
                } else {
                    // Any non-2xx status is reported as an existing email; the error body is never
                    // read, so other server errors show the same text.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mView.showDialog("Email already exists.", mContext.getString(R.string.try_again));
                            mLoadingDialog.dismiss();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(Call<TokenResp> call, Throwable t) {
                // Failure covers cases with no HTTP response, such as no connection, and it gets
                // the same one-second delay as the other branches.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mView.showDialog(mContext.getString(R.string.network_error), mContext.getString(R.string.try_again));
                        mLoadingDialog.dismiss();
                    }
                }, 1000);
            }
        });
    }
}
