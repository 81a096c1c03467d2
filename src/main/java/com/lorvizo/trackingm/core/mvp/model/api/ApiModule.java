/*
 * Holds one client for the gateway's calls, created once when the class loads. The Gson, with
 * custom deserializers for Session, GeoItem, Point, PointWithRadius and Notification, is built
 * together with the singleton, so getGson works at once. init looks up the gateway URL and builds
 * the Retrofit service, with that Gson as converter and RxJava2 as call adapter.
 */
package com.lorvizo.trackingm.core.mvp.model.api;

import android.content.Context;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.PointWithRadius;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.GeoItemDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.NotificationDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.PointDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.PointWithRadiusDeserializer;
import com.lorvizo.trackingm.core.mvp.model.data.deserializer.SessionDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the gateway and the Gson that reads its replies. The gateway's URL
 * is the app's string resource api_base_url; init must run before getApi.
 */
public class ApiModule {

    private static final ApiModule instance = new ApiModule();

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Session.class, new SessionDeserializer())
            .registerTypeAdapter(GeoItem.class, new GeoItemDeserializer())
            .registerTypeAdapter(Point.class, new PointDeserializer())
            .registerTypeAdapter(PointWithRadius.class, new PointWithRadiusDeserializer())
            .registerTypeAdapter(Notification.class, new NotificationDeserializer())
            .create();
    /**
     * Null until init runs; a later init replaces it with a new service object.
     */
    private ApiInterface api;

    public static ApiModule getInstance() {
        return instance;
    }

    public void init(Context context) {
        api = new Retrofit.Builder()
                .baseUrl(baseUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    /**
     * The app names the gateway in its string resource api_base_url.
     */
    public static String baseUrl(Context context) {
        // The resource is found by name at run time. If it is missing, getIdentifier returns 0 and
        // getString throws Resources.NotFoundException, so init throws and api keeps its old
        // value. Retrofit also rejects a base URL that does not end in a slash.
        return context.getString(context.getResources().getIdentifier("api_base_url", "string", context.getPackageName()));
    }

    public ApiInterface getApi() {
        return api;
    }

    /**
     * The query param classes serialize themselves with this instance, so their JSON follows the
     * adapters registered above.
     */
    public Gson getGson() {
        return gson;
    }
}
