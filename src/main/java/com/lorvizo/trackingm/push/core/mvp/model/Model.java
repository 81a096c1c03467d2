/*
 * Push notification operations, each returning an RxJava Observable. One lists notifications for a
 * token, login, notification name and time range. One registers a token with login and password,
 * and one unregisters a token.
 */
package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;

import io.reactivex.Observable;

public interface Model {

    /**
     * The dns, typeServer and sessionId arguments lead the list in every method, so each request
     * is sent to the same server under one session.
     */
    Observable<Notification[]> listPush(
            String dns, String typeServer, String sessionId,
            String token, String login, String notificationName, long timeFrom, long timeTo);

    Observable<Boolean> addPush(
            String dns, String typeServer, String sessionId,
            String token, String login, String password);

    Observable<Boolean> delPush(
            String dns, String typeServer, String sessionId,
            String token);

}
