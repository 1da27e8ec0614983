/*
 * Builds one shared Retrofit instance on first use and returns that instance on later calls. It is
 * backed by an OkHttp client with basic request logging, 20-second connect, read and write
 * timeouts, no automatic retry, and a hostname check. initHttpClient must run before the Retrofit
 * builder, because the builder reads mOkHttpClient.
 */
package com.lorvorio.xmini.http;

import com.lorvorio.xmini.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClient {
    /**
     * Set only by initHttpClient, which the retrofit methods call just before they build
     * mRetrofit.
     */
    private static OkHttpClient mOkHttpClient;
    private static Retrofit mRetrofit;

    private static final String BASE_URL = "https://api.vendor.example";

    /**
     * Creates the instance lazily against BASE_URL with a Gson converter, so the JSON bodies in
     * ApiStores map to the bean classes.
     */
    public static Retrofit retrofit() {
        if (mRetrofit == null) {
            initHttpClient();
            mRetrofit = new Retrofit.Builder().client(mOkHttpClient).baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
        }
        return mRetrofit;
    }

    public static Retrofit retrofit(String baseUrl) {
        if (mRetrofit == null) {
            initHttpClient();
            mRetrofit = new Retrofit.Builder().baseUrl(baseUrl).client(mOkHttpClient).addConverterFactory(GsonConverterFactory.create()).build();
        }
        return mRetrofit;
    }

    private static void initHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs the request line and the response status, size and time, without headers or
        // bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // With retryOnConnectionFailure(false), a failed connection reaches the callback as a
        // failure instead of being retried quietly.
        mOkHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20,TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The hostname is logged before the check, so every host that is checked
                        // appears in the log.
                        LogUtils.d("hostname:" + hostname);
                        // Only known hosts, and the certificate must still match the host
                        return (hostname.equalsIgnoreCase("api.vendor.example")
                                || hostname.equalsIgnoreCase("ssl.google-analytics.com")
                                || hostname.equalsIgnoreCase("graph.facebook.com"))
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }).build();
    }
}
