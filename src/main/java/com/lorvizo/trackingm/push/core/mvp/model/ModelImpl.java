/*
 * Implements the push model over the Retrofit interface held by the PushApiModule singleton. Every
 * call adds the device locale's language code and wraps its arguments in a query params object. It
 * then subscribes on the IO scheduler and maps the JSON reply either to a value or to an error. An
 * error reply becomes a RuntimeException carrying the server's data_error text, and subscribers
 * receive it as onError.
 */
package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryAddPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryDelPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryListPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class ModelImpl implements Model {

    /**
     * This singleton supplies the Retrofit API through getApi() for all three calls, and the Gson
     * that parses list replies.
     */
    private PushApiModule apiModule = PushApiModule.getInstance();

    @Override
    public Observable<Boolean> addPush(String dns, String typeServer, String sessionId,
                                       String token, String login, String password) {
        // getLanguage() yields a code such as "en" for the lang query. subscribeOn runs the
        // request on the IO pool, and no observeOn is set here, so results arrive on that pool.
        return apiModule.getApi()
                .addPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryAddPushParams(token, login, password))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, ObservableSource<Boolean>>() {

                    @Override
                    public ObservableSource<Boolean> apply(final JsonObject reply) throws Exception {
                        // Any "error" member counts as failure, whatever its value. Even "error":
                        // null counts, because Gson stores it as JsonNull, which is not Java null.
                        if (reply.get("error") != null) {
                            // Throwing inside flatMap ends the stream with onError. If data_error
                            // is missing, get returns null and a NullPointerException is delivered
                            // instead.
                            throw new RuntimeException(reply.get("data_error").getAsString());
                        } else {
                            // Success has no payload: a single true is emitted, then the stream
                            // completes.
                            return Observable.just(true);
                        }
                    }
                });
    }

    @Override
    public Observable<Boolean> delPush(String dns, String typeServer, String sessionId,
                                       String token) {
        // Same flow as addPush, but the params object carries only the token.
        return apiModule.getApi()
                .delPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryDelPushParams(token))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, ObservableSource<Boolean>>() {

                    @Override
                    public ObservableSource<Boolean> apply(final JsonObject reply) throws Exception {
                        if (reply.get("error") != null) {
                            throw new RuntimeException(reply.get("data_error").getAsString());
                        } else {
                            return Observable.just(true);
                        }
                    }
                });
    }

    @Override
    public Observable<Notification[]> listPush(String dns, String typeServer, String sessionId, String token, String login, String notificationName, long timeFrom, long timeTo) {
        // The reply is read as JsonElement because success comes back as a top-level array while
        // failure comes back as an object.
        return apiModule.getApi()
                .listPush(dns, typeServer, Locale.getDefault().getLanguage(), sessionId,
                        new QueryListPushParams(token, login, notificationName, timeFrom, timeTo))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonElement, ObservableSource<Notification[]>>() {

                    @Override
                    public ObservableSource<Notification[]> apply(final JsonElement reply) throws Exception {
                        // Any non-array reply is read as an error object. A primitive or null
                        // reply makes getAsJsonObject throw IllegalStateException instead.
                        if (!reply.isJsonArray()) {
                            throw new RuntimeException(reply.getAsJsonObject().get("data_error").getAsString());
                        } else {
                            // The module's shared Gson maps the array to Notification[]. An empty
                            // array gives a zero-length result, not an error.
                            return Observable.just(PushApiModule.getInstance().getGson().fromJson(reply.getAsJsonArray(), Notification[].class));
                        }
                    }
                });
    }
}
