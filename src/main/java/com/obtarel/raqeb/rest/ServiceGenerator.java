/*
 * Builds Retrofit service proxies for the REST API. Each create call first rebuilds the shared
 * OkHttp client, adding auth handling only when asked, then builds a fresh Retrofit on that client
 * with string and Gson converters. The Rx variant also adds the RxJava 1 call adapter, so
 * interface methods may return Observable. A built proxy keeps the client it was built with, so a
 * later rebuild of the shared field does not change proxies that already exist.
 */
package com.obtarel.raqeb.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {
    // Base REST API url
    public static String baseUrl = "https://api.service.example";
    /**
     * Written by setOkHttpClient and read right after it by the create methods. Both steps run
     * inside the synchronized create methods, so the order holds across threads.
     */
    private static OkHttpClient httpClient;
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create());

    private static HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .serializeNulls()
            .create();

    /**
     * Rebuilds the shared OkHttpClient on every call, so a later call with a different
     * authenticated flag replaces the client used by any later service. Synchronized, so that a
     * call on another thread cannot swap the client between setting and reading it.
     */
    public static synchronized <S> S createService(Class<S> serviceClass, boolean authenticated) {
        setOkHttpClient(authenticated);

        // Retrofit asks converter factories in the order they were added, so String and primitive
        // bodies go to the scalars converter and every other type falls through to Gson.
        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(httpClient)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create(gson));

        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }

    public static synchronized <S> S createServiceForRx(Class<S> serviceClass, boolean authenticated) {

        setOkHttpClient(authenticated);

        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(httpClient)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }


    private static void setOkHttpClient(boolean authenticated) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder();
        httpClientBuilder.retryOnConnectionFailure(true);

        // Only authenticated clients get the network interceptor and the authenticator. OkHttp
        // calls the authenticator when a response comes back 401.
        if (authenticated) {
            httpClientBuilder.addNetworkInterceptor(new AuthHeaderInterceptor());
            httpClientBuilder.authenticator(new AuthenticatorInterceptor());
        }
        // Application interceptor added on every client. It runs before any network interceptor
        // and once per call, even when OkHttp retries.
        httpClientBuilder.addInterceptor(new InternetInterceptor());
        httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        httpClient = httpClientBuilder.build();
    }

}
