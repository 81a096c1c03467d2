/*
 * Retrofit declarations for the push service. All three methods send a GET to the same relative
 * URL, "?svc=pushs", with dns, type_server, lang, sid and params queries. They differ only in the
 * params class and the reply type. Retrofit turns each params object into the params query value
 * by string conversion, which uses toString() unless a converter is registered.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api;

import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryAddPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryDelPushParams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryListPushParams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("?svc=pushs")
    Observable<JsonObject> addPush(
            @Query("dns") String dns,
            @Query("type_server") String typeServer,
            @Query("lang") String lang,
            @Query("sid") String sessionId,
            @Query("params") QueryAddPushParams params
    );

    @GET("?svc=pushs")
    Observable<JsonObject> delPush(
            @Query("dns") String dns,
            @Query("type_server") String typeServer,
            @Query("lang") String lang,
            @Query("sid") String sessionId,
            @Query("params") QueryDelPushParams params
    );

    /**
     * JsonElement is used here because a successful list is a JSON array, which JsonObject cannot
     * hold. ModelImpl branches on isJsonArray().
     */
    @GET("?svc=pushs")
    Observable<JsonElement> listPush(
            @Query("dns") String dns,
            @Query("type_server") String typeServer,
            @Query("lang") String lang,
            @Query("sid") String sessionId,
            @Query("params") QueryListPushParams params
    );
}
