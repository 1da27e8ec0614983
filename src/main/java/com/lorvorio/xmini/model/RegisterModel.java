/*
 * Sends the registration request asynchronously through the shared Retrofit instance. The
 * TokenResp result, or a failure, is delivered to the given callback, and the returned Call lets
 * the caller cancel it.
 */
package com.lorvorio.xmini.model;

import com.lorvorio.xmini.bean.RegisterRequest;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.http.ApiStores;
import com.lorvorio.xmini.http.HttpClient;

import retrofit2.Call;
import retrofit2.Callback;

public class RegisterModel {

    public Call register(RegisterRequest registerBean, Callback<TokenResp> registerResultCallback) {
        ApiStores apiStores = HttpClient.retrofit().create(ApiStores.class);
        Call<TokenResp> tokenBeanCall = apiStores.register(registerBean);
        tokenBeanCall.enqueue(registerResultCallback);
        return tokenBeanCall;
    }
}
