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

    Observable<List<Server>> getServers();

    /**
     * The returned Session belongs to this server_url. The other calls take the same server_url
     * with a session_id.
     */
    Observable<Session> login(String server_url, String login, String password, String SdkID);

    Observable<Boolean> logout(String server_url, String session_id, String userId);

    Observable<GeoItem[]> getGeoItems(String server_url, String session_id, String user_id);

    Observable<Boolean> createGeoItem(
            String server_url, String session_id, String description,
            String name, List<Point> vertexes);

    /**
     * from and to bound the requested period, in the same form as createTrack and
     * execDriverQuality.
     */
    Observable<Message[]> getMessages(
            String server_url, String session_id, String unitId,
            String parameters, long from, long to);

    Observable<Group[]> getGroups(String server_url, String session_id, String user_id);

    Observable<Unit> getUnitInfo(String server_url, String session_id, String unitId, String flag);

    /**
     * Takes the same arguments as getMessages, but also emits a Double paired with the messages.
     */
    Observable<Pair<Double, List<Message>>> createTrack(
            String server_url, String session_id, String unitId,
            String parameters, long from, long to);

    Observable<List<Notification>> getNotifications(String server_url, String session_id, String userId);

    /**
     * act is a boxed Boolean, so it can be null.
     */
    Observable<Boolean> switchNotification(
            String server_url, String session_id,
            String unitId, String notificationId, String driverId, Boolean act);

    Observable<CommandResult> execCommand(
            String server_url, String session_id, String unitId,
            String cmdnum, String message, String text);

    Observable<DriverQualityResult> execDriverQuality(
            String server_url, String session_id, String userId,
            String unitId, long from, long to);

    Observable<Report[]> getReports(String server_url, String session_id, String user_id);

    Observable<ReportGroup[]> getReportsGroup(String server_url, String session_id, String user_id);
}
