/*
 * Wraps each call of the remote tracking API in an RxJava Observable and turns its JSON reply into
 * app data objects such as servers, sessions, groups, units, messages and notifications. Every
 * method follows the same path: send the request, check the reply for an "error" key, raise the
 * "data_error" text as an exception if that key is present, and otherwise parse the needed part of
 * the reply with the shared Gson instance. Most calls are subscribed on the IO scheduler, and only
 * createTrack also moves delivery to the Android main thread. createTrack is the one method with
 * real processing: it fetches a unit's messages and runs three filter steps to build a cleaned
 * track and its length. Apart from login, each call takes the server, server type and session id
 * that the caller passes in.
 */
package com.lorvizo.trackingm.core.mvp.model;

import android.location.Location;
import android.util.Log;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCommandParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCreateGeozoneParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryDriverQualityParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryMessagesParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryNotificationsParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryUnitInfoParams;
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
import com.lorvizo.trackingm.core.mvp.model.data.UnitInfo;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;
import com.lorvizo.trackingm.core.mvp.model.data.unit.Command;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from the API module reference, so one instance can serve many calls at once, and
 * each returned Observable sends its request only when subscribed.
 */
public class ModelImpl implements Model {

    /**
     * Source of the API interface used by every request method. It is set once in the constructor.
     */
    ApiModule apiModule;

    /**
     * Takes the shared module from ApiModule.getInstance() rather than having it passed in.
     */
    public ModelImpl() {
        apiModule = ApiModule.getInstance();
    }

    @Override
    public Observable<List<Server>> getServers() {
        // The reply must hold a "servers" array. Each element is parsed into a Server, and the
        // result is wrapped as a list.
        return apiModule.getApi()
                .getServers()
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<List<Server>>>() {
                    @Override
                    public Observable<List<Server>> apply(JsonObject jsonObject) throws Exception {
                        // A reply that has an "error" key is turned into a RuntimeException
                        // carrying the "data_error" text. Throwing inside flatMap makes the stream
                        // end with onError.
                        if (jsonObject.get("error") != null)
                            throw new RuntimeException(jsonObject.get("data_error").getAsString());

                        Server[] servers = ApiModule.getInstance().getGson().fromJson(
                                jsonObject.get("servers").getAsJsonArray(),
                                Server[].class
                        );

                        // Arrays.asList gives a fixed-size list backed by the parsed array, so
                        // callers cannot add or remove elements.
                        return Observable.just(Arrays.asList(servers));
                    }
                });
    }

    @Override
    public Observable<Session> login(String server, String serverType, String login, String password) {
        // Sends the device language code and the raw time-zone offset in seconds. For example,
        // UTC+3 gives 10800000 ms / 1000 = 10800. getRawOffset does not include daylight-saving
        // time. On success the whole reply object is parsed as a Session.
        return apiModule.getApi()
                .login(
                        server,
                        serverType,
                        Locale.getDefault().getLanguage(),
                        new QueryLoginParams(
                                login,
                                password,
                                (Calendar.getInstance().getTimeZone().getRawOffset() / 1000L)
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Session>>() {
                    @Override
                    public Observable<Session> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply, Session.class));
                    }
                });
    }

    @Override
    public Observable<Group[]> getGroups(String server, String serverType, String sessionId) {
        // The language goes in a JSON body here, whereas login passes it as a separate request
        // argument.
        JsonObject params = new JsonObject();
        params.addProperty("lang", Locale.getDefault().getLanguage());

        return apiModule.getApi()
                .getGroups(
                        server,
                        serverType,
                        sessionId,
                        params
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Group[]>>() {
                    @Override
                    public Observable<Group[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        // Only the "groups" array is parsed. If the key is missing, get returns
                        // null and the getAsJsonArray call fails, which ends the stream with an
                        // error.
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply.get("groups").getAsJsonArray(), Group[].class));
                    }
                });
    }

    @Override
    public Observable<GeoItem[]> getGeoItems(String server, String serverType, String sessionId) {
        return apiModule.getApi()
                .getGeoItems(
                        server,
                        serverType,
                        sessionId
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<GeoItem[]>>() {
                    @Override
                    public Observable<GeoItem[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        // Parses the "geoitems" array of the reply.
                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply.get("geoitems").getAsJsonArray(), GeoItem[].class));
                    }
                });
    }

    @Override
    public Observable<Boolean> createGeoItem(String server, String serverType, String sessionId, String name, List<Point> points) {
        // Sends the zone name and its points. There is no subscribeOn here, so the request runs on
        // whatever scheduler the subscriber uses.
        return apiModule.getApi()
                .createGeoItem(
                        server,
                        serverType,
                        sessionId,
                        new QueryCreateGeozoneParams(
                                name,
                                points
                        )
                )
                .map(new Function<JsonObject, Boolean>() {
                    @Override
                    public Boolean apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        // A reply without an "error" key counts as success. Nothing else in the
                        // reply is read.
                        return true;
                    }
                });
    }

    @Override
    public Observable<Report[]> getReports(String server, String serverType, String sessionId) {
        // Same pattern as the other list calls, reading the "reports" array.
        return apiModule.getApi()
                .getReports(
                        server,
                        serverType,
                        sessionId
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Report[]>>() {
                    @Override
                    public Observable<Report[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply.get("reports").getAsJsonArray(), Report[].class));
                    }
                });
    }

    @Override
    public Observable<ReportGroup[]> getReportsGroup(String server, String serverType, String sessionId) {
        // Reads the same "reports" key as getReports but parses it into ReportGroup objects.
        return apiModule.getApi()
                .getReportsGroup(
                        server,
                        serverType,
                        sessionId
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<ReportGroup[]>>() {
                    @Override
                    public Observable<ReportGroup[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply.get("reports").getAsJsonArray(), ReportGroup[].class));
                    }
                });
    }

    @Override
    public Observable<Unit> getUnitInfo(String server, String serverType, String sessionId, String unitId) {
        // subscribeOn sits at the end of this chain, but it still moves both the request and the
        // mapping onto the IO scheduler.
        return apiModule.getApi()
                .getUnitInfo(
                        server,
                        serverType,
                        sessionId,
                        new QueryUnitInfoParams(unitId)
                )
                .flatMap(new Function<JsonObject, Observable<Unit>>() {
                    @Override
                    public Observable<Unit> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        // Any exception while copying fields, such as a parse failure, is caught
                        // below and passed on as an error value instead of being thrown.
                        try {

                            // The whole reply is parsed as UnitInfo and then copied field by field
                            // into a flat Unit.
                            UnitInfo unitInfo = ApiModule.getInstance().getGson().fromJson(reply, UnitInfo.class);
                            Log.w("ModelImpl", "UNIT INFO: " + unitInfo);

                            Unit unit = new Unit();
                            // The numeric unit id is stored as a string. If unitInfo were null,
                            // this line would throw and the catch would handle it.
                            unit.setId(String.valueOf(unitInfo.getUnitId()));

                            // With no "info" block, the Unit carries only its id.
                            if (unitInfo.getInfo() != null) {
                                unit.setName(unitInfo.getInfo().getName());

                                // Each position field is copied only when present, so Unit keeps
                                // its own defaults for missing ones. X is stored as longitude and
                                // Y as latitude.
                                if (unitInfo.getInfo().getPos() != null) {
                                    if (unitInfo.getInfo().getPos().getT() != null)
                                        unit.setTime(unitInfo.getInfo().getPos().getT());
                                    if (unitInfo.getInfo().getPos().getX() != null)
                                        unit.setLon(unitInfo.getInfo().getPos().getX());
                                    if (unitInfo.getInfo().getPos().getY() != null)
                                        unit.setLat(unitInfo.getInfo().getPos().getY());
                                    if (unitInfo.getInfo().getPos().getS() != null)
                                        unit.setSpeed(unitInfo.getInfo().getPos().getS());
                                    if (unitInfo.getInfo().getPos().getC() != null)
                                        unit.setCourse(unitInfo.getInfo().getPos().getC());
                                    if (unitInfo.getInfo().getPos().getSc() != null)
                                        unit.setSats(unitInfo.getInfo().getPos().getSc());
                                }
                                if (unitInfo.getInfo().getAddress() != null)
                                    unit.setAddress(unitInfo.getInfo().getAddress());
                                if (unitInfo.getInfo().getPhone() != null)
                                    unit.setPhone(unitInfo.getInfo().getPhone());
                                if (unitInfo.getInfo().getPhoneHide() != null)
                                    unit.setPhoneHide(unitInfo.getInfo().getPhoneHide());

                                // Driver fields are copied one by one, so a driver with only a
                                // name still fills in driverName.
                                if (unitInfo.getInfo().getDriver() != null) {
                                    if (unitInfo.getInfo().getDriver().getName() != null)
                                        unit.setDriverName(unitInfo.getInfo().getDriver().getName());
                                    if (unitInfo.getInfo().getDriver().getPhone() != null)
                                        unit.setDriverPhone(unitInfo.getInfo().getDriver().getPhone());
                                }

                                if (unitInfo.getInfo().getIgn() != null)
                                    unit.setIgn(unitInfo.getInfo().getIgn());
                                if (unitInfo.getInfo().getMove() != null)
                                    unit.setMove(unitInfo.getInfo().getMove());
                                if (unitInfo.getInfo().getParams() != null)
                                    unit.setParams(unitInfo.getInfo().getParams());
                                if (unitInfo.getInfo().getSensors() != null)
                                    unit.setSensors(unitInfo.getInfo().getSensors());
                                if (unitInfo.getInfo().getCustom() != null)
                                    unit.setCustom(unitInfo.getInfo().getCustom());
                                // The command list is stored on the Unit as a JSON string, not as
                                // objects.
                                if (unitInfo.getInfo().getCmd() != null)
                                    unit.setCmd(ApiModule.getInstance().getGson().toJson(unitInfo.getInfo().getCmd(), Command[].class));
                            }

                            Log.w("ModelImpl", "UNIT: " + unit);
                            return Observable.just(unit);
                        }catch (Exception e){

                            // The stack trace is printed here because the error is handed on as a
                            // value and not rethrown.
                            e.printStackTrace();

                            // The caller gets the mapping failure as an error.
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<CommandResult> execCommand(String server, String serverType, String sessionId, String unitId, String command, String commandData) {
        // The unit id, command name and command data travel together in one params object. On
        // success the whole reply is parsed as a CommandResult.
        return apiModule.getApi()
                .execCommand(
                        server,
                        serverType,
                        sessionId,
                        new QueryCommandParams(
                                unitId,
                                command,
                                commandData
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<CommandResult>>() {
                    @Override
                    public Observable<CommandResult> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply, CommandResult.class));
                    }
                });
    }

    @Override
    public Observable<DriverQualityResult> execDriverQuality(String server, String serverType, String sessionId, String unitId, long from, long to) {
        // Asks for driver quality over the from to to range, with the fourth parameter fixed at 0.
        // The whole reply is parsed as a DriverQualityResult.
        return apiModule.getApi()
                .execDriverQuality(
                        server,
                        serverType,
                        sessionId,
                        new QueryDriverQualityParams(
                                unitId,
                                from,
                                to,
                                0L
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<DriverQualityResult>>() {
                    @Override
                    public Observable<DriverQualityResult> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply, DriverQualityResult.class));
                    }
                });
    }

    @Override
    public Observable<Message[]> getMessages(String server, String serverType, String sessionId, String unitId, long from, long to) {
        // Uses the same request and parameters as createTrack, but returns the raw parsed "msgs"
        // array without any filtering.
        return apiModule.getApi()
                .getMessages(
                        server,
                        serverType,
                        sessionId,
                        new QueryMessagesParams(
                                unitId,
                                from,
                                to,
                                0L
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Message[]>>() {
                    @Override
                    public Observable<Message[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(ApiModule.getInstance().getGson().fromJson(reply.get("msgs").getAsJsonArray(), Message[].class));
                    }
                });
    }

    @Override
    public Observable<Boolean> logout(String server, String serverType, String sessionId) {
        // Success is signalled as true. A failed logout ends with an error and never emits false.
        return apiModule.getApi()
                .logout(
                        server,
                        serverType,
                        sessionId
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(true);
                    }
                });
    }

    @Override
    public Observable<Pair<Double, List<Message>>> createTrack(String server, String serverType, String sessionId, String unitId, long timeFrom, long timeTo) {
        // Reuses the messages request, then builds the track in three steps: drop near-zero
        // points, drop implausible jumps, then pick points and add up the path length.
        return apiModule.getApi()
                .getMessages(
                        server,
                        serverType,
                        sessionId,
                        new QueryMessagesParams(
                                unitId,
                                timeFrom,
                                timeTo,
                                0L
                        )
                )
                .flatMap(new Function<JsonObject, Observable<Message[]>>() {
                    // Returns Observable.error instead of throwing. Both reach the subscriber as
                    // onError.
                    @Override
                    public Observable<Message[]> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            return Observable.error(new RuntimeException(reply.get("data_error").getAsString()));

                        Message[] items = ApiModule.getInstance().getGson().fromJson(reply.get("msgs").getAsJsonArray(), Message[].class);

                        // At least two messages are needed to form a track. A null, empty or
                        // single-message reply becomes an error.
                        if (items != null && items.length > 1)
                            return Observable.just(items);

                        return Observable.error(new RuntimeException("No messages for the specified time period"));
                    }
                })
                .map(new Function<Message[], List<Message>>() { //убираем точки с нулевыми координатами
                    // A point is dropped only when both coordinates floor to 0, meaning both lie
                    // in [0, 1). For example, lat 0.5 and lon 0.3 is dropped, while lat -0.2
                    // floors to -1 and is kept.
                    @Override
                    public List<Message> apply(Message[] messages) throws Exception {
                        List<Message> list = new ArrayList<Message>();
                        for (int i = 0; i < messages.length; i++) {
                            Message message = messages[i];

                            if (Math.floor(message.getLat()) != 0d || Math.floor(message.getLon()) != 0d)
                                list.add(message);
                        }

                        return list;
                    }
                })
                .map(new Function<List<Message>, List<Message>>() { //убираем странные точки
                    // This step speeds up later work only in part: each point is compared with the
                    // last point kept, not with its direct neighbour.
                    @Override
                    public List<Message> apply(List<Message> messages) throws Exception {
                        List<Message> list = new ArrayList<>();
                        // One reused buffer. Location.distanceBetween writes the distance in
                        // metres into results[0].
                        float[] results = new float[1];
                        // The first surviving point is always kept and is the first reference.
                        Message msgA = messages.get(0); //первая точка
                        list.add(msgA);
                        for (int i = 1; i < messages.size(); i++) {
                            Message msgB = messages.get(i);

                            Location.distanceBetween(
                                    msgA.getLat(),
                                    msgA.getLon(),
                                    msgB.getLat(),
                                    msgB.getLon(),
                                    results
                            );

                            // Message times are treated as seconds, so the quotient below is in
                            // metres per second.
                            long timeDiffInSeconds = msgB.getTime() - msgA.getTime();

                            // This is float division. With a zero time gap, a non-zero distance
                            // gives Infinity, which is dropped, and a zero distance gives NaN,
                            // which is kept because NaN > 50 is false.
                            float speedMetersPerSecond = results[0] / timeDiffInSeconds;

                            // Example: 1000 m in 10 s is 100 m/s, so that point is skipped and
                            // msgA stays where it was.
                            if (speedMetersPerSecond > 50f) { //if speedMetersPerSecond greater than 180kmh - ignore it
                                //ignore
                            } else {
                                list.add(msgB);
                                // The reference point moves forward only to a kept point, so the
                                // next point is measured against the last one kept.
                                msgA = msgB;
                            }
                        }
                        return list;
                    }
                })
                .map(new Function<List<Message>, Pair<Double, List<Message>>>() {
                    // Produces the pair (path length in metres, points kept). The length adds up
                    // the distances between each kept point and the point that justified keeping
                    // it.
                    @Override
                    public Pair<Double, List<Message>> apply(List<Message> messages) throws Exception {
                        List<Message> list = new ArrayList<Message>(); //результат
                        // Starts at 0.0. A single-point list keeps that point and gives length 0.
                        double pathLengthInMeters = 0; //длина обработанного пути

                        // For each point i, the inner loop looks for the first later point
                        // reachable at 55 m/s or less. If one is found, point i is kept and the
                        // straight-line distance to that point is added to the path. If none is
                        // found, point i is dropped and nothing is added. The last point is
                        // always kept.
                        for (int i = 0; i < messages.size(); i++) {
                            // The outer loop always moves on to i + 1 and not to the j found
                            // below. So after point i is accepted against a later point j, the
                            // points between them are still checked in turn.
                            int next = i + 1;
                            // Any point other than the last goes through the inner search. The
                            // last point goes to the else branch.
                            if (next < messages.size()) {
                                float[] results = new float[1];

                                // take the first following point reachable at no more than 55 m/s
                                for (int j = next; j < messages.size(); j++) {
                                    //проверка на скоростомерность
                                    Location.distanceBetween(
                                            messages.get(i).getLat(),
                                            messages.get(i).getLon(),
                                            messages.get(j).getLat(),
                                            messages.get(j).getLon(),
                                            results
                                    ); //results[0] - meters

                                    // Time and distance are taken from point i to candidate j, so
                                    // a farther candidate spreads the distance over a longer gap.
                                    long timeDiffInSeconds = messages.get(j).getTime() - messages.get(i).getTime();
                                    int avgSpeedInKm = (messages.get(j).getSpeed() + messages.get(i).getSpeed()) / 2; //avg speed between 2 points (kmh)

                                    boolean available = true;
                                    // Metres per second rounded to an int. For example, 55.4 rounds to 55 and is accepted, while
                                    // 55.5 rounds to 56 and is rejected. 55 m/s is 198 km/h.
                                    // Math.round(NaN) is 0 and Math.round(Infinity) is
                                    // Integer.MAX_VALUE, so a repeated timestamp with no movement
                                    // passes and one with movement fails.
                                    int speedMetersPerSecond = Math.round(results[0] / timeDiffInSeconds);

                                    // With a 100 s gap, 5400 m is 54 m/s and passes, while 5600 m
                                    // is 56 m/s and fails.
                                    if (speedMetersPerSecond > 55) available = false;

                                    // On the first candidate that passes, point i is kept and the
                                    // search stops. If no candidate passes, point i is not added.
                                    if (available) {
                                        // The distance added is from i to the accepting candidate
                                        // j, not to i + 1.
                                        pathLengthInMeters += results[0];
                                        list.add(messages.get(i));
                                        break;
                                    }
                                }
                            } else {
                                // Only reached when i is the last index, so this adds
                                // messages.get(i) itself.
                                list.add(messages.get(messages.size() - 1));
                            }
                        }

                        // The path length is boxed into a Double for the Pair.
                        return Pair.create(pathLengthInMeters, list);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Logs the full stack trace of any error in the chain, including the "no
                        // messages" case. The error still goes on to the subscriber.
                        Log.e("ModelImpl", Log.getStackTraceString(throwable));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<List<Notification>> getNotifications(String server, String serverType, String sessionId) {
        // The "list" action asks for all notifications. The result is the "notifications" array as
        // a fixed-size list.
        return apiModule.getApi()
                .notifications(
                        server,
                        serverType,
                        sessionId,
                        new QueryNotificationsParams(
                                "list"
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<List<Notification>>>() {
                    @Override
                    public Observable<List<Notification>> apply(JsonObject reply) throws Exception {
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        Notification[] notifications = ApiModule.getInstance().getGson().fromJson(reply.get("notifications").getAsJsonArray(), Notification[].class);

                        return Observable.just(Arrays.asList(notifications));
                    }
                });
    }

    @Override
    public Observable<Boolean> switchNotification(String server, String serverType, String sessionId, String resourceId, String notificationId, Boolean state) {
        // The same endpoint as getNotifications, with the action set to "on" or "off" from state.
        // state is unboxed here, so it must not be null.
        return apiModule.getApi()
                .notifications(
                        server,
                        serverType,
                        sessionId,
                        new QueryNotificationsParams(
                                state ? "on" : "off",
                                resourceId,
                                notificationId
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(JsonObject reply) throws Exception {
                        // Success is signalled as true. Failures arrive as errors rather than as
                        // false.
                        if (reply.get("error") != null)
                            throw new RuntimeException(reply.get("data_error").getAsString());

                        return Observable.just(true);
                    }
                });
    }
}
