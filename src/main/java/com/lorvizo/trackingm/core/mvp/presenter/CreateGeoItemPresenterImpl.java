/*
 * Creates a rectangular geo zone around a point chosen in the view, then refreshes the local Realm
 * copy of all geo items. It also handles logging in to create or restore a session. The view
 * supplies every input and receives every result, while a Model makes the server calls on an io
 * thread and results come back on the Android main thread. All actions share one subscription
 * field, so starting any of them cancels a request that is still running. onStop ends both the
 * request and the Realm instance opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.CreateGeoItemView;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGeoItemPresenterImpl implements CreateGeoItemPresenter {
    private static final Logger logger = LoggerFactory.getLogger(CreateGeoItemPresenterImpl.class);
    private CreateGeoItemView view;
    private Model model;
    /**
     * Starts as an empty Disposable that is already disposed, so the first dispose check does
     * nothing. Each action replaces it, so at most one request is live at a time.
     */
    private Disposable subscription = Disposables.empty();
    /**
     * This instance is opened on the constructor's thread and is later used in doOnNext after
     * observeOn(mainThread). Realm instances may only be used on the thread that opened them, so
     * the presenter must be built on the main thread.
     */
    private Realm db;

    public CreateGeoItemPresenterImpl(Context context, CreateGeoItemView view) {
        this.view = view;
        model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onCreateGeoItem() {
        if (!subscription.isDisposed()) subscription.dispose();

        // The box is {minLat, minLon, maxLat, maxLon}. The four points below walk its corners in
        // order, south-west, south-east, north-east, north-west, each given as latitude then
        // longitude.
        double[] box = getBoundingBox(view.getLatitude(), view.getLongitude(), view.getDistanceInMeters());
        List<Point> points = new ArrayList<>();
        points.add(new Point(box[0], box[1]));
        points.add(new Point(box[0], box[3]));
        points.add(new Point(box[2], box[3]));
        points.add(new Point(box[2], box[1]));

        subscription = model.createGeoItem(view.getServerDns(), view.getServerType(), view.getSessionId(), view.getGeoZoneName(), points)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<GeoItem[]>>() {
                    @Override
                    public ObservableSource<GeoItem[]> apply(Boolean o) throws Exception {
                        return model.getGeoItems(view.getServerDns(), view.getServerType(), view.getSessionId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<GeoItem[]>() {
                    @Override
                    public void accept(final GeoItem[] geoItems) throws Exception {
                        // Delete and insert happen in one transaction, so observers of GeoItem
                        // results see the old list replaced directly by the new one. Items the
                        // server no longer returns are removed locally as well.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.where(GeoItem.class).findAll().deleteAllFromRealm();
                                realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                            }
                        });

                        view.showData();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                            view.showInvalidSession();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        view.showError(throwable.getMessage());
                    }
                })
                .subscribe(new Consumer<GeoItem[]>() {
                    @Override
                    public void accept(GeoItem[] geoItems) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // shown by the hooks above
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Sends the same login request as onRestoreSession; the two differ only in which view callback
     * receives the session.
     */
    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Session>() {
                            @Override
                            public void accept(Session session) throws Exception {
                                view.showCreateSession(session);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        }
                );
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Session>() {
                            @Override
                            public void accept(Session session) throws Exception {
                                view.showRestoreSession(session);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        }
                );
    }

    /**
     * Disposing first stops pending callbacks before db is closed. After this call the presenter
     * must not be reused, because its Realm instance is closed.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();

        if (!db.isClosed()) {
            db.close();
        }
    }

    // Returns {minLatitude, minLongitude, maxLatitude, maxLongitude} around the center
    private double[] getBoundingBox(double centerLatitude, double centerLongitude,
                                    int distanceInMeters) {
        // Kilometres per degree. The latitude figure is nearly constant, while a degree of
        // longitude shrinks with the cosine of the centre latitude, so spans grow very large near
        // ±90°.
        final double KM_PER_DEG_LATITUDE = 110.574235;
        final double KM_PER_DEG_LONGITUDE = Math.cos(Math.toRadians(centerLatitude)) * 110.572833;

        // Example: 1000 m at latitude 0 gives 1 km, deltaLatitude = 1 / 110.574235 ≈ 0.009044 and
        // deltaLongitude ≈ 0.009044. At latitude 60 the cosine is 0.5, so deltaLongitude roughly
        // doubles to 0.018088. A distance of 0 puts all four corners at the centre.
        double distanceInKm = distanceInMeters / 1000.0;
        double deltaLatitude = distanceInKm / KM_PER_DEG_LATITUDE;
        double deltaLongitude = distanceInKm / KM_PER_DEG_LONGITUDE;

        double[] boundingBox = new double[4];
        boundingBox[0] = centerLatitude - deltaLatitude;
        boundingBox[1] = centerLongitude - deltaLongitude;
        boundingBox[2] = centerLatitude + deltaLatitude;
        boundingBox[3] = centerLongitude + deltaLongitude;

        return boundingBox;
    }

}
