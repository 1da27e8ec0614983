/*
 * Starts login requests asynchronously. Each method builds an ApiStores proxy from the shared
 * Retrofit instance, enqueues the call with the caller's callback, and returns the Call so the
 * caller can cancel it.
 */
package com.lorvorio.xmini.model;

import com.lorvorio.xmini.bean.FbRequest;
import com.lorvorio.xmini.bean.FbResp;
import com.lorvorio.xmini.bean.LoginRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.http.ApiStores;
import com.lorvorio.xmini.http.HttpClient;

import retrofit2.Call;
import retrofit2.Callback;

public class LoginModel {
    public Call uernameLogin(LoginRequest loginBean, Callback<TokenResp> tokenBeanCallback){
        ApiStores apiStores = HttpClient.retrofit().create(ApiStores.class);
        Call<TokenResp> tokenBeanCall = apiStores.usernameLogin(loginBean);
        tokenBeanCall.enqueue(tokenBeanCallback);
        return tokenBeanCall;
    }

    /**
     * Posts the request bean to the facebook endpoint. The FbResp result arrives only through
     * fbRespCallback.
     */
    public Call saveFbData(FbRequest fbRequest, Callback<FbResp> fbRespCallback) {
        ApiStores apiStores = HttpClient.retrofit().create(ApiStores.class);
        Call<FbResp> fbBeanCall = apiStores.fbLogin(fbRequest);
        fbBeanCall.enqueue(fbRespCallback);
        return fbBeanCall;
    }
}
