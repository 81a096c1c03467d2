/*
 * Declares the reactive data-access contract, in which each operation returns an RxJava Observable
 * rather than a direct value. Apart from getServers, each call names a server and serverType.
 * Every call after login also passes the sessionId from the Session that login returned. Several
 * calls take a unitId with a from/to range.
 */
package com.lorvizo.trackingm.core.mvp.model;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;

import io.reactivex.Observable;

import java.util.List;

/**
 * Предоставляет методы доступа к необходимым данным. Данные - это все что находится вне приложения
 * внешние хранилища итд.
 */
public interface Model {

    /**
     * This is the only method that takes no server and no session.
     */
    Observable<List<Server>> getServers();

    /**
     * The returned Session belongs to this server. The other calls take the same server with the
     * session's id.
     */
    Observable<Session> login(String server, String serverType, String login, String password);

    Observable<Boolean> logout(String server, String serverType, String sessionId);

    Observable<GeoItem[]> getGeoItems(String server, String serverType, String sessionId);

    Observable<Boolean> createGeoItem(
            String server, String serverType, String sessionId,
            String name, List<Point> points);

    /**
     * Returns the messages for one unit between from and to; createTrack and execDriverQuality
     * take the same unitId, from and to.
     */
    Observable<Message[]> getMessages(
            String server, String serverType, String sessionId,
            String unitId, long from, long to);

    Observable<Group[]> getGroups(String server, String serverType, String sessionId);

    /**
     * Returns a single Unit, not an array like the other lookups.
     */
    Observable<Unit> getUnitInfo(String server, String serverType, String sessionId, String unitId);

    /**
     * The result pairs a Double with the list of messages for the same unit and range.
     */
    Observable<Pair<Double, List<Message>>> createTrack(
            String server, String serverType, String sessionId,
            String unitId, long from, long to);

    Observable<List<Notification>> getNotifications(String server, String serverType, String sessionId);

    /**
     * state is a boxed Boolean, so it can be null.
     */
    Observable<Boolean> switchNotification(
            String server, String serverType, String sessionId,
            String resourceId, String notificationId, Boolean state);

    /**
     * The command and its data are passed as plain strings, and the outcome comes back as a
     * CommandResult.
     */
    Observable<CommandResult> execCommand(
            String server, String serverType, String sessionId,
            String unitId, String command, String commandData);

    Observable<DriverQualityResult> execDriverQuality(
            String server, String serverType, String sessionId,
            String unitId, long from, long to);

    Observable<Report[]> getReports(String server, String serverType, String sessionId);

    Observable<ReportGroup[]> getReportsGroup(String server, String serverType, String sessionId);
}
