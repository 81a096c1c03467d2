/*
 * Connects a unit screen to the backend model and a local Realm cache. It fetches one unit's
 * details once or on a timer, runs commands, logs in, and loads groups and reports, then pushes
 * each result to the UnitView on the main thread. All public actions share one `subscription`
 * field, and each replaces the request already in flight, so only the latest request delivers
 * results. Errors whose message is "Invalid session" (in any letter case) are routed to
 * showInvalidSession in most flows. The Realm opened in the constructor is closed in onStop, so
 * onStop must be the last call on an instance.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.api.util.tuple.Triple;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.view.UnitView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitPresenterImpl implements UnitPresenter {

    private static final Logger logger = LoggerFactory.getLogger(UnitPresenterImpl.class);

    /**
     * Opened once in the constructor and used for count queries and async writes in
     * onReportsButtonClick and getGroups. Those uses sit after observeOn(mainThread), because a
     * Realm instance may only be used on the thread that opened it. This assumes the presenter is
     * built on the main thread.
     */
    private Realm db;
    private Model model;
    private UnitView view;

    /**
     * Starts as an empty Disposable, so the isDisposed/dispose check at the top of each action
     * needs no null check on the first call.
     */
    private Disposable subscription = Disposables.empty();

    /**
     * Builds its own ModelImpl rather than receiving one. The context argument is not kept.
     */
    public UnitPresenterImpl(Context context, UnitView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnitInfo() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        if (view.isAutoRefresh()) {
            // The interval emits 0 at once, then 1, 2, … every getTimeOut() seconds on the io
            // scheduler. For example, a timeout of 30 gives requests at 0 s, 30 s and 60 s. The
            // tick value is ignored, and the view getters are read again on each tick. retry(60)
            // resubscribes after an error, which restarts the interval from tick 0. The 61st
            // consecutive failure reaches the error handler and ends polling.
            subscription = Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io())
                    .flatMap(new Function<Long, ObservableSource<Unit>>() {
                        @Override
                        public ObservableSource<Unit> apply(Long aLong) throws Exception {
                            return model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSessionId(), view.getUnitId());
                        }
                    })
                    .retry(60)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(new Predicate<Unit>() {
                        @Override
                        public boolean test(@NonNull Unit unit) throws Exception {
                            return unit != null;
                        }
                    })
                    .doOnNext(new Consumer<Unit>() {
                        @Override
                        public void accept(@NonNull final Unit unit) throws Exception {
                            // A separate Realm instance is opened here only to start the async
                            // transaction. The transaction body runs with its own `realm` argument
                            // and must not touch `db`.
                            final Realm db = Realm.getDefaultInstance();
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    // Rows are matched on the "id" field. An unknown unit is
                                    // copied whole. A known one is merged field by field, skipping
                                    // nulls. So a response carrying lat and lon but a null address
                                    // keeps the previously stored address.
                                    Unit storedUnit = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();
                                    if (storedUnit == null) {
                                        realm.copyToRealm(unit);
                                    } else {
                                        if (unit.getName() != null)
                                            storedUnit.setName(unit.getName());

                                        if (unit.getTime() != null)
                                            storedUnit.setTime(unit.getTime());

                                        if (unit.getLon() != null)
                                            storedUnit.setLon(unit.getLon());

                                        if (unit.getLat() != null)
                                            storedUnit.setLat(unit.getLat());

                                        if (unit.getSpeed() != null)
                                            storedUnit.setSpeed(unit.getSpeed());

                                        if (unit.getCourse() != null)
                                            storedUnit.setCourse(unit.getCourse());

                                        if (unit.getSats() != null)
                                            storedUnit.setSats(unit.getSats());

                                        if (unit.getAddress() != null)
                                            storedUnit.setAddress(unit.getAddress());

                                        if (unit.getPhone() != null)
                                            storedUnit.setPhone(unit.getPhone());

                                        if (unit.getIcon() != null)
                                            storedUnit.setIcon(unit.getIcon());

                                        if (unit.getDriverName() != null)
                                            storedUnit.setDriverName(unit.getDriverName());

                                        if (unit.getDriverPhone() != null)
                                            storedUnit.setDriverPhone(unit.getDriverPhone());

                                        if (unit.getMove() != null)
                                            storedUnit.setMove(unit.getMove());

                                        if (unit.getIgn() != null)
                                            storedUnit.setIgn(unit.getIgn());

                                        if (unit.getParams() != null)
                                            storedUnit.setParams(unit.getParams());

                                        if (unit.getSensors() != null)
                                            storedUnit.setSensors(unit.getSensors());

                                        if (unit.getCustom() != null)
                                            storedUnit.setCustom(unit.getCustom());

                                        if (unit.getCmd() != null)
                                            storedUnit.setCmd(unit.getCmd());
                                    }
                                }
                            });
                            // Closing right after scheduling is possible because the transaction
                            // uses its own instance, not this one.
                            db.close();
                        }
                    })
                    .subscribe(new Consumer<Unit>() {
                        @Override
                        public void accept(@NonNull Unit unit) throws Exception {
                            logger.debug("onGetUnitInfo => unit: " + unit);
                            // The view receives the object from the network response, not the
                            // merged Realm row. Fields that came back null therefore stay null on
                            // screen even when the cache has a value.
                            view.showData(unit);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // Only errors that survive all retries arrive here. An invalid session
                            // is therefore retried 60 times before it is reported. It then goes
                            // only to showInvalidSession; every other error is logged and shown as
                            // text.
                            if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                                view.showInvalidSession();
                            } else {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        }
                    });
        } else {
            // Single request. An "Invalid session" error triggers showInvalidSession in doOnError
            // and is then also logged and passed to showError by the subscribe error handler, so
            // both view calls happen.
            subscription = model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSessionId(), view.getUnitId())
                    .filter(new Predicate<Unit>() {
                        @Override
                        public boolean test(@NonNull Unit unit) throws Exception {
                            return unit != null;
                        }
                    })
                    .doOnNext(new Consumer<Unit>() {
                        @Override
                        public void accept(@NonNull final Unit unit) throws Exception {
                            final Realm db = Realm.getDefaultInstance();
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    // Same merge rules as the auto-refresh branch. A change to
                                    // which fields are merged must be made in both copies.
                                    Unit storedUnit = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();
                                    if (storedUnit == null) {
                                        realm.copyToRealm(unit);
                                    } else {
                                        if (unit.getName() != null)
                                            storedUnit.setName(unit.getName());

                                        if (unit.getTime() != null)
                                            storedUnit.setTime(unit.getTime());

                                        if (unit.getLon() != null)
                                            storedUnit.setLon(unit.getLon());

                                        if (unit.getLat() != null)
                                            storedUnit.setLat(unit.getLat());

                                        if (unit.getSpeed() != null)
                                            storedUnit.setSpeed(unit.getSpeed());

                                        if (unit.getCourse() != null)
                                            storedUnit.setCourse(unit.getCourse());

                                        if (unit.getSats() != null)
                                            storedUnit.setSats(unit.getSats());

                                        if (unit.getAddress() != null)
                                            storedUnit.setAddress(unit.getAddress());

                                        if (unit.getPhone() != null)
                                            storedUnit.setPhone(unit.getPhone());

                                        if (unit.getIcon() != null)
                                            storedUnit.setIcon(unit.getIcon());

                                        if (unit.getDriverName() != null)
                                            storedUnit.setDriverName(unit.getDriverName());

                                        if (unit.getDriverPhone() != null)
                                            storedUnit.setDriverPhone(unit.getDriverPhone());

                                        if (unit.getMove() != null)
                                            storedUnit.setMove(unit.getMove());

                                        if (unit.getIgn() != null)
                                            storedUnit.setIgn(unit.getIgn());

                                        if (unit.getParams() != null)
                                            storedUnit.setParams(unit.getParams());

                                        if (unit.getSensors() != null)
                                            storedUnit.setSensors(unit.getSensors());

                                        if (unit.getCustom() != null)
                                            storedUnit.setCustom(unit.getCustom());

                                        if (unit.getCmd() != null)
                                            storedUnit.setCmd(unit.getCmd());
                                    }
                                }
                            });
                            db.close();
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // This doOnError sits before subscribeOn/observeOn, so it runs on
                            // whatever thread delivers the error, not necessarily the main thread.
                            if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                                view.showInvalidSession();
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Unit>() {
                        @Override
                        public void accept(@NonNull Unit unit) throws Exception {
                            logger.debug("onGetUnitInfo => unit: " + unit);
                            view.showData(unit);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }
                    });
        }
    }

    @Override
    public void onExecCommand() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        subscription = model.execCommand(view.getServerDns(), view.getServerType(), view.getSessionId(), view.getUnitId(), view.getCommand(), view.getCommandData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                            view.showInvalidSession();
                        }
                    }
                })
                .subscribe(new Consumer<CommandResult>() {
                    @Override
                    public void accept(@NonNull CommandResult commandResult) throws Exception {
                        view.showExecCommand(commandResult);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Session>() {
                    @Override
                    public void accept(@NonNull Session session) throws Exception {
                        view.showCreateSession(session);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }
                });

    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Session>() {
                    @Override
                    public void accept(@NonNull Session session) throws Exception {
                        view.showRestoreSession(session);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onTrackButtonClick() {
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                if(!subscription.isDisposed()){
                    subscription.dispose();
                }
                subscription = d;
            }

            @Override
            public void onNext(@NonNull Integer integer) {
                // The group count is ignored. With a cached group table, this can fire again each
                // time stored groups change while the subscription is live, showing tracks again.
                view.showTracks();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDriverQualityButtonClick() {
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                if(!subscription.isDisposed()){
                    subscription.dispose();
                }
                subscription = d;
            }

            @Override
            public void onNext(@NonNull Integer integer) {
                view.showDriverQuality();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onReportsButtonClick() {
        if(!subscription.isDisposed()){
            subscription.dispose();
        }

        // && binds tighter than ||, so a fetch happens when (no reports and no report groups) or
        // no groups. Example: 5 reports, 0 report groups and 3 groups skip the fetch. 0 reports, 0
        // report groups and 3 groups fetch.
        if(db.where(Report.class).count() == 0 && db.where(ReportGroup.class).count() == 0
                || db.where(Group.class).count() == 0){
            // zip pairs the first response of each of the three requests and emits only when all
            // three have arrived. If any request fails, the whole zip fails and nothing is stored.
            subscription = Observable.zip(
                    model.getGroups(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    model.getReports(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    model.getReportsGroup(view.getServerDns(), view.getServerType(), view.getSessionId()),
                    new Function3<Group[], Report[], ReportGroup[], Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public Triple<Group[], Report[], ReportGroup[]> apply(@NonNull Group[] groups,
                                                                              @NonNull Report[] reports,
                                                                              @NonNull ReportGroup[] reportGroups) throws Exception{
                            return new Triple<>(groups, reports, reportGroups);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void accept(@NonNull final Triple<Group[], Report[], ReportGroup[]> triple) throws Exception {
                            // Uses the presenter's `db`, which is valid here because this runs
                            // after observeOn(mainThread). copyToRealmOrUpdate replaces rows with
                            // matching primary keys. The write is asynchronous, so showReports can
                            // run before it commits.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.first));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.second));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.third));
                                }
                            });
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // Runs before the subscribe error handler, which also logs and calls
                            // showError, so an invalid session produces both view calls.
                            if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                                view.showInvalidSession();
                            }
                        }
                    })
                    .subscribe(new Consumer<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void accept(@NonNull Triple<Group[], Report[], ReportGroup[]> triple) throws Exception {
                           view.showReports();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }
                    });
        }else {
            // Skipping the fetch leaves `subscription` disposed, with no request in flight.
            view.showReports();
        }

    }

    @Override
    public void onMapButtonClick() {
        getGroups(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                if(!subscription.isDisposed()){
                    subscription.dispose();
                }
                subscription = d;
            }

            @Override
            public void onNext(@NonNull Integer integer) {
                view.showMap();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                logger.error(Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onStop() {
        if(!subscription.isDisposed()){
            subscription.dispose();
        }

        if(!db.isClosed()){
            db.close();
        }
    }

    /**
     * Emits a group count to the caller's observer, either from the cache or from the network.
     * With 4 cached groups, the observer receives 4 at once, with no request. With an empty cache
     * and a response of 7 groups, it schedules their storage and emits 7.
     */
    private void getGroups(final Observer<Integer> observer) {
        logger.debug("getGroups CLick");

        // This branch queries `db`, so it must run on the thread that opened it. The
        // subscribeOn/observeOn to the main thread keep the change stream there.
        if(db.where(Group.class).count() > 0){
            // Realm's changeset observable emits the current results and then again on every
            // change to stored groups until disposed. The observer may therefore get several
            // counts.
            db.where(Group.class).findAll().asChangesetObservable()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Function<CollectionChange<RealmResults<Group>>, ObservableSource<Integer>>() {
                        @Override
                        public ObservableSource<Integer> apply(@NonNull CollectionChange<RealmResults<Group>> groups) throws Exception {
                            return Observable.just(groups.getCollection().size());
                        }
                    })
                    .subscribe(observer);
        }else {
            model.getGroups(view.getServerDns(), view.getServerType(), view.getSessionId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Group[]>() {
                        @Override
                        public void accept(@NonNull final Group[] groups) throws Exception {
                            // The count is emitted without waiting for this async write to commit.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(groups));
                                }
                            });
                        }
                    })
                    .flatMap(new Function<Group[], ObservableSource<Integer>>() {
                        @Override
                        public ObservableSource<Integer> apply(@NonNull Group[] groups) throws Exception {
                            return Observable.just(groups.length);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // The same error still reaches observer.onError, which logs it and
                            // calls showError.
                            if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                                view.showInvalidSession();
                            }
                        }
                    })
                    .subscribe(observer);
        }
    }
}
