/*
 * Lists the locally stored units for a view to choose from and runs a driver quality request for
 * the chosen unit and time range. It also offers the login actions for creating or restoring a
 * session. Unit lists come live from Realm on the main thread, while report and login calls go
 * through a Model on an io thread and return to the main thread. One subscription field is shared,
 * so starting a report or a login cancels the live unit list, and the reverse. onStop disposes
 * that subscription and closes the Realm opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;
import com.lorvizo.trackingm.core.mvp.view.DriverQualityView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverQualityPresenterImpl implements DriverQualityPresenter {
    private static final Logger logger = LoggerFactory.getLogger(DriverQualityPresenterImpl.class);

    private DriverQualityView view;
    private Model model;
    private Disposable subscription = Disposables.empty();
    private Realm db;

    public DriverQualityPresenterImpl(Context context, DriverQualityView view) {
        this.view = view;
        model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnits() {
        if (!subscription.isDisposed()) subscription.dispose();

        // Only units with a non-null, non-empty name are listed, sorted by name. The changeset
        // observable emits the current results at once and again after each write to Unit, so the
        // view redraws without a new query.
        subscription = db.where(Unit.class)
                .isNotNull("name")
                .isNotEmpty("name")
                .findAll()
                .sort("name")
                .asChangesetObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<CollectionChange<RealmResults<Unit>>, RealmResults<Unit>>() {
                    @Override
                    public RealmResults<Unit> apply(CollectionChange<RealmResults<Unit>> realmResultsCollectionChange) throws Exception {
                        return realmResultsCollectionChange.getCollection();
                    }
                })
                .subscribe(
                        new Consumer<RealmResults<Unit>>() {
                            @Override
                            public void accept(RealmResults<Unit> unitRealmResults) throws Exception {
                                view.showData(unitRealmResults);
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
    public void onExecDriverQuality() {
        if (!subscription.isDisposed()) subscription.dispose();

        // Inputs are read from the view when the call is made. The request runs on io, and the
        // result reaches showDriverQualityData on the main thread.
        subscription = model.execDriverQuality(view.getServerDns(), view.getServerType(), view.getSessionId(),
                view.getUnitId(), view.getTimeFrom(), view.getTimeTo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                            view.showInvalidSession();
                    }
                })
                .subscribe(
                        new Consumer<DriverQualityResult>() {
                            @Override
                            public void accept(DriverQualityResult driverQualityResult) throws Exception {
                                view.showDriverQualityData(driverQualityResult);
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
     * Identical to onRestoreSession except for the view callback that receives the session.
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
     * Disposing first stops Realm emissions before the instance they come from is closed.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();

        if (!db.isClosed()) {
            db.close();
        }
    }
}
