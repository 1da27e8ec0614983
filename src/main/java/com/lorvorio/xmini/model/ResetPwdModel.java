/*
 * Runs the two password-reset requests asynchronously through the shared Retrofit instance.
 * sendEmail posts to resetpwd, and resetPwd posts to verifyresetpwd and yields a TokenResp. Each
 * method returns its enqueued Call so it can be cancelled.
 */
package com.lorvorio.xmini.model;

import com.lorvorio.xmini.bean.EmailRequest;
import com.lorvorio.xmini.bean.EmailResp;
import com.lorvorio.xmini.bean.ResetPwdRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.http.ApiStores;
import com.lorvorio.xmini.http.HttpClient;

import retrofit2.Call;
import retrofit2.Callback;

public class ResetPwdModel {
    public Call sendEmail(EmailRequest emailBean, Callback<EmailResp> emailRespCallback){
        ApiStores apiStores = HttpClient.retrofit().create(ApiStores.class);
        Call<EmailResp> emailRespCall = apiStores.sendEmail(emailBean);
        emailRespCall.enqueue(emailRespCallback);
        return emailRespCall;
    }

    /**
     * Results reach resetPwdResultCallback only. The returned Call is already enqueued, so calling
     * execute on it would throw.
     */
    public Call resetPwd(ResetPwdRequest resetPwdBean, Callback<TokenResp> resetPwdResultCallback){
        ApiStores apiStores = HttpClient.retrofit().create(ApiStores.class);
        Call<TokenResp> tokenRespCall = apiStores.resetPwd(resetPwdBean);
        tokenRespCall.enqueue(resetPwdResultCallback);
        return tokenRespCall;
    }
}
