/*
 * Backs the main menu. Most buttons fetch data from the model, cache it in the presenter's Realm
 * and then ask the view to open a screen, while some open one straight away. Network work is
 * subscribed on the io scheduler and observed on the main thread, so Realm calls in doOnNext run
 * there. A single subscription field holds the live request, and every request disposes the
 * previous one, either before subscribing or in the Observer's onSubscribe, because
 * subscribe(Observer) returns nothing. The groups-based buttons share getGroups, and an "Invalid
 * session" error makes the view show its invalid-session state as well as the normal error.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.api.util.tuple.Triple;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.view.MainView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPresenterImpl implements MainPresenter {

    private final static Logger logger = LoggerFactory.getLogger(MainPresenterImpl.class);

    /**
     * Owned by this presenter: opened in the constructor and closed in onStop.
     */
    private Realm db;
    private Model model;
    private MainView view;
    /**
     * The one live request; the empty placeholder keeps the isDisposed checks from meeting null.
     */
    private Disposable subscription = Disposables.empty();

    public MainPresenterImpl(Context context, MainView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onLogOutButtonClick() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Subscribed and observed on the main thread, so the synchronous transaction below commits
        // before showLogout runs.
        subscription = model.logout(view.getServerDns(), view.getServerType(), view.getSessionId())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ok -> {
                        // Wipes every cached Realm object only when the server answers the logout.
                        // On error the data stays, but the view still shows the logged-out state.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.deleteAll();
                            }
                        });
                })
                .subscribe(
                        ok -> {view.showLogout();},
                        throwable -> {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showLogout();
                        }
                );
    }

    @Override
    public void onGroupsButtonClick() {
        logger.debug("onGroupsButtonClick CLick");
        // getGroups caches the groups and emits their count; the count is ignored and only the
        // groups screen is opened.
        getGroups( new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                // subscribe(Observer) returns nothing, so the new disposable is captured here,
                // after the previous request is cancelled.
                if (!subscription.isDisposed()) subscription.dispose();
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer items) {
                view.showGroups();
            }

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void onTrackButtonClick() {
        // Runs the same group refresh as the groups button, but opens the tracks screen.
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (!subscription.isDisposed()) subscription.dispose();
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer items) {
                view.showTracks();
            }

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void onGeoItemsButtonClick() {
        // Cancels the old request now; the check in onSubscribe below then finds it already
        // disposed and only stores the new one.
        if (!subscription.isDisposed()) subscription.dispose();
        Observer<Integer> observer = new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (!subscription.isDisposed()) subscription.dispose();
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer items) {
                view.showGeoItems();
            }

            @Override
            public void onComplete() {}
        };
        model.getGeoItems(view.getServerDns(), view.getServerType(), view.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<GeoItem[]>() {
                    @Override
                    public void accept(GeoItem[] groups) throws Exception {
                        // Clears every stored GeoItem synchronously before the new batch is
                        // written, so items the server no longer returns are dropped instead of
                        // being kept beside the fresh ones.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.delete(GeoItem.class);
                            }
                        });
                    }
                })
                .doOnNext(new Consumer<GeoItem[]>() {
                    @Override
                    public void accept(GeoItem[] geoItems) throws Exception {
                        // The upsert is queued in an async transaction and not awaited, so
                        // showGeoItems can run before it commits.
                        db.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                            }
                        });
                    }
        }).flatMap(new Function<GeoItem[], ObservableSource<Integer>>() {
            @Override
            public ObservableSource<Integer> apply(GeoItem[] groups) throws Exception {
                // Turns the array into its length, for example 3 items emit 3. Any count, even 0,
                // opens the geo items screen.
                return Observable.just(groups.length);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Runs before the observer's onError, so an invalid session shows both the
                // invalid-session state and the error message.
                if ("Invalid session".equalsIgnoreCase(throwable.getMessage())){
                    view.showInvalidSession();
                }
            }
        })
        .subscribe(observer);
    }


    @Override
    public void onNotificationsButtonClick() {
        // No fetch is made; the view is asked to open notifications with null in place of data.
        view.showNotifications(null);
    }

    @Override
    public void onDriverQualityButtonClick() {
        // Runs the group refresh, then opens the driver quality screen.
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (!subscription.isDisposed()) subscription.dispose();
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer items) {
                view.showDriverQuality();
            }

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void onReportsButtonClick() {
        if (!subscription.isDisposed()) subscription.dispose();
        // These counts read the local Realm cache to decide whether a fetch is needed.
        long countReports = db.where(Report.class).count();
        long countReportsGroup = db.where(ReportGroup.class).count();
        long countGroup = db.where(Group.class).count();
        // A fetch happens when the cache has neither reports nor report groups, or has no groups.
        // For example, 4 reports, 0 report groups and 2 groups skip the fetch; 0, 0 and 5 fetch;
        // 3, 0 and 0 also fetch.
        if((countReports == 0 && countReportsGroup == 0) || countGroup == 0) {
            // zip waits for one result from each of the three calls and pairs them into a Triple.
            // If any call fails, the whole request fails and nothing is written.
            subscription = Observable.zip(
                    model.getGroups(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    model.getReports(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    model.getReportsGroup(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    new Function3<Group[], Report[], ReportGroup[], Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public Triple<Group[], Report[], ReportGroup[]> apply(Group[] groups, Report[] reports, ReportGroup[] reportGroups) throws Exception {
                            return new Triple<>(groups, reports, reportGroups);
                        }
                    }
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void accept(Triple<Group[], Report[], ReportGroup[]> triple) throws Exception {
                            // All three arrays are upserted in one async transaction, which is
                            // queued but not awaited before showReports runs.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.first));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.second));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.third));
                                }
                            });
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if ("Invalid session".equalsIgnoreCase(throwable.getMessage())){
                                view.showInvalidSession();
                            }
                        }
                    })
                    .subscribe(new Consumer<Triple<Group[], Report[], ReportGroup[]>>() {
                                   @Override
                                   public void accept(Triple<Group[], Report[], ReportGroup[]> o) throws Exception {
                                       view.showReports();
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       logger.error(Log.getStackTraceString(throwable));
                                       view.showError(throwable.getMessage());
                                   }
                               }
                    );
        } else {
          // The cached data is enough, so the reports screen opens without a network call; the old
          // request was still cancelled above.
          view.showReports();
        }
    }

    @Override
    public void onMapButtonClick() {
        // Runs the group refresh, then opens the map screen.
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (!subscription.isDisposed()) subscription.dispose();
                subscription = d;
            }

            @Override
            public void onError(Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer items) {
                view.showMap();
            }

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Logs in with the view's credentials and passes the new session to showCreateSession;
        // unlike the login screen, no cached data is wiped.
        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        session -> {
                            view.showCreateSession(session);
                        },
                        throwable -> {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        });
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Same login as onCreateSession; only the view callback differs.
        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        session -> {
                            view.showRestoreSession(session);
                        },
                        throwable -> {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        });
    }

    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Nothing here reopens db, so the presenter's Realm work ends with onStop.
        if (!db.isClosed()) db.close();
    }

    /**
     * Shared by the groups, tracks, map and driver-quality buttons. It fetches groups, upserts
     * them into Realm by primary key in a background transaction that is not awaited, and emits
     * the group count to the caller's Observer, which takes over disposal in onSubscribe.
     */
    private void getGroups(Observer<Integer> observer){
        logger.debug("getGroups CLick");
        model.getGroups(view.getServerDns(), view.getServerType(), view.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Group[]>() {
                    @Override
                    public void accept(Group[] groups) throws Exception {
                        db.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.copyToRealmOrUpdate(Arrays.asList(groups));
                            }
                        });
                    }
                })
                .flatMap(new Function<Group[], ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(Group[] groups) throws Exception {
                        // Emits the array length as one value, for example 5 groups emit 5; the
                        // callers ignore it.
                        return Observable.just(groups.length);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Flags an invalid session to the view before the error reaches the
                        // Observer's onError.
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage())){
                            view.showInvalidSession();
                        }
                    }
                })
                .subscribe(observer);
    }
}
