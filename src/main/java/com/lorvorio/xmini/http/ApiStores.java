/*
 * Declares the Retrofit endpoints. Each method returns a Call that has not run yet, which the
 * model classes enqueue. Request beans are serialized to JSON and responses are parsed by the Gson
 * converter set up in HttpClient.
 */
package com.lorvorio.xmini.http;

import com.lorvorio.xmini.bean.EmailRequest;
import com.lorvorio.xmini.bean.EmailResp;
import com.lorvorio.xmini.bean.FbRequest;
import com.lorvorio.xmini.bean.FbResp;
import com.lorvorio.xmini.bean.LoginRequest;
import com.lorvorio.xmini.bean.RegisterRequest;
import com.lorvorio.xmini.bean.ResetPwdRequest;
import com.lorvorio.xmini.bean.TokenResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiStores {

    /**
     * The leading slash makes this path resolve to the root of the base URL's host, unlike the
     * relative paths below.
     */
    @GET("/")
    Call<Map> getTest();

    /**
     * Relative path, appended to the base URL. The body bean becomes the JSON request body.
     */
    @Headers("Content-Type:application/json")
    @POST("login")
    Call<TokenResp> usernameLogin(@Body LoginRequest loginBean);

    @Headers("Content-Type:application/json")
    @POST("register")
    Call<TokenResp> register(@Body RegisterRequest registerBean);

    @Headers("Content-Type:application/json")
    @POST("resetpwd")
    Call<EmailResp> sendEmail(@Body EmailRequest emailBean);

    @Headers("Content-Type:application/json")
    @POST("verifyresetpwd")
    Call<TokenResp> resetPwd(@Body ResetPwdRequest resetPwdBean);

    @Headers("Content-Type:application/json")
    @POST("facebook")
    Call<FbResp> fbLogin(@Body FbRequest fbRequest);
}
