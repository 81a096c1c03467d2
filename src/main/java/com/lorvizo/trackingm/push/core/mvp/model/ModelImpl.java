package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryAddPushPapams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryDelPushPapams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryListPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Each call subscribes on the io scheduler and sets no observeOn, so callers choose the thread
 * that receives results.
 */
public class ModelImpl implements Model {

    private PushApiModule apiModule = PushApiModule.getInstance();

    @Override
    public Observable<Boolean> addPush(String dns, String typeServer, String sessionId,
                                       String resourceId, String push, String sensor) {
        // The device language is sent as lang, e.g. "en" for an English locale.
        return apiModule.getApi()
                .addPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryAddPushPapams(resourceId, push, sensor))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, ObservableSource<Boolean>>() {

                    @Override
                    public ObservableSource<Boolean> apply(final JsonObject jo) throws Exception {
                        // Any "error" key counts as failure; the exception thrown here reaches
                        // subscribers as onError carrying the data_error text.
                        if (jo.get("error") != null) {
                            throw new RuntimeException(jo.get("data_error").getAsString());
                        } else {
                            return Observable.just(true);
                        }
                    }
                });
    }

    @Override
    public Observable<Boolean> delPush(String dns, String typeServer, String sessionId,
                                       String pushId) {
        return apiModule.getApi()
                .delPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryDelPushPapams(pushId))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, ObservableSource<Boolean>>() {

                    @Override
                    public ObservableSource<Boolean> apply(final JsonObject jo) throws Exception {
                        // Same error rule as addPush: an "error" key fails with the data_error
                        // text.
                        if (jo.get("error") != null) {
                            throw new RuntimeException(jo.get("data_error").getAsString());
                        } else {
                            return Observable.just(true);
                        }
                    }
                });
    }

    @Override
    public Observable<Notification[]> listPush(String dns, String typeServer, String sessionId, String resourceId, String push, String sensor, long timeFrom, long timeTo) {
        return apiModule.getApi()
                .listPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryListPushParams(resourceId, push, sensor, timeFrom, timeTo))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonElement, ObservableSource<Notification[]>>() {

                    @Override
                    public ObservableSource<Notification[]> apply(final JsonElement je) throws Exception {
                        // Success is a JSON array; anything else is read as an error object
                        // carrying data_error.
                        if (!je.isJsonArray()) {
                            throw new RuntimeException(je.getAsJsonObject().get("data_error").getAsString());
                        } else {
                            // Parsed with the module's shared Gson; an empty array gives an empty
                            // Notification array.
                            return Observable.just(PushApiModule.getInstance().getGson().fromJson(je.getAsJsonArray(), Notification[].class));
                        }
                    }
                });
    }
}
