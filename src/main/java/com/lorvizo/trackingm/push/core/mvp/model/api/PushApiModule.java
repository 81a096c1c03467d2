/*
 * Builds a second Retrofit service, this package's own ApiInterface, at the URL that
 * ApiModule.baseUrl finds. It converts with a plain Gson that has none of ApiModule's
 * deserializers. The singleton and its Gson exist once the class loads, so getGson works before
 * init, while getApi stays null until init runs.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api;

import android.content.Context;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the gateway's pushs calls, at the same URL as ApiModule's.
 */
public class PushApiModule {

    private static final PushApiModule instance = new PushApiModule();

    private final Gson gson = new Gson();
    private ApiInterface api;

    public static PushApiModule getInstance() {
        return instance;
    }

    public void init(Context context) {
        api = new Retrofit.Builder()
                .baseUrl(ApiModule.baseUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    public ApiInterface getApi() {
        return api;
    }

    public Gson getGson() {
        return gson;
    }
}
