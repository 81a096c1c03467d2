/*
 * Fetches units from the server, merges them into the local Realm database and shows the view's
 * group's units from that database, filtered and sorted by name. onGetGroups requests all groups
 * once or on a timer, flattens their units through GroupRequestTransformer and merges them with
 * saveToDB, while subscribeFromDB reads Realm separately and hands the result to the view.
 * onCreateSession and onRestoreSession log in with the view's credentials and return the session
 * to the view. Three disposables and the Realm instance opened in the constructor are shared
 * state; each starter method disposes its previous subscription first, and onStop releases
 * everything, after which the presenter should not be reused.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.UnitsGroupView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitsGroupPresenterImpl implements UnitsGroupPresenter {

    private static final Logger logger = LoggerFactory.getLogger(UnitsGroupPresenterImpl.class);

    private UnitsGroupView view;
    private Model model;
    /**
     * Opened on the constructor's thread and used by subscribeFromDB and onStop; Realm instances
     * are confined to the thread that opened them, so those calls must come from that same thread.
     */
    private Realm db;

    /**
     * Both start as already-disposed placeholders, so the first dispose checks skip cleanly and no
     * null checks are needed.
     */
    private Disposable subscriptionDB = Disposables.disposed();
    private Disposable subscription = Disposables.disposed();
    /**
     * A disposed CompositeDisposable rejects anything added later, which is why onGetGroups
     * replaces it instead of reusing it.
     */
    private CompositeDisposable mCompositeSubscription = new CompositeDisposable();


    /**
     * The Realm instance opened here stays open until onStop closes it.
     */
    public UnitsGroupPresenterImpl(Context context, UnitsGroupView view) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }


    @Override
    public void subscribeFromDB() {

        // Cancels the previous query subscription so only the latest group and filter can reach
        // showData.
        if (!subscriptionDB.isDisposed())
            subscriptionDB.dispose();

        RealmQuery<Unit> query = db.where(Unit.class);

        // For a group holding units A, B and C, the loop fills a three-element array with their
        // ids for the in() clause.
        if (view.getGroup().getUnits() != null && view.getGroup().getUnits().size() > 0) {
            String[] unitsIds = new String[view.getGroup().getUnits().size()];

            for (int i = 0; i < view.getGroup().getUnits().size(); i++)
                unitsIds[i] = view.getGroup().getUnits().get(i).getId();

            // Only units belonging to the view's group are matched. The text filter is applied to
            // name or driverName, ignoring case, grouped so that the OR stays inside the group.
            query.in("id", unitsIds);

            // A null or empty filter adds no text condition, so every unit of the group matches.
            if (view.getFilter() != null && !view.getFilter().equals("")) {
                query.beginGroup().contains("name", view.getFilter(), Case.INSENSITIVE)
                        .or().contains("driverName", view.getFilter(), Case.INSENSITIVE).endGroup();
            }
        } else {
            // Group without units: query that matches nothing
            query.equalTo("id", "-1");
        }

        // firstElement takes only the initial changeset and then ends the subscription, so later
        // writes from saveToDB do not call showData again; the view needs another subscribeFromDB
        // call to re-read.
        subscriptionDB = query.findAll().sort("name").asChangesetObservable()
                .firstElement()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(unitRealmResultsCollectionChange -> {
                    view.showData(unitRealmResultsCollectionChange.getCollection());
                }, throwable -> {
                    logger.error(Log.getStackTraceString(throwable));
                    view.showError(throwable.getMessage());
                });
    }

    /**
     * Any error ends the stream, including the polling timer, so fetching stays stopped until
     * onGetGroups is called again.
     */
    @Override
    public void onGetGroups() {

        // Drops any running poll or one-shot request before a new one starts, so repeated calls do
        // not stack timers.
        if (!mCompositeSubscription.isDisposed()) {
            mCompositeSubscription.dispose();
        }
        mCompositeSubscription = new CompositeDisposable();
        if (view.isAutoRefresh()) {
            logger.debug("Init with auto refresh");
            // defer reads view.getTimeOut() at subscription time; with a timeout of 30 the
            // interval fires at 0, 30, 60 seconds and so on, and each tick requests all groups
            // once.
            mCompositeSubscription.add(Observable.defer(new Callable<ObservableSource<List<Unit>>>() {
                @Override
                public Observable<List<Unit>> call() {
                    return Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io())
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .compose(new GroupRequestTransformer())
                            .observeOn(AndroidSchedulers.mainThread());
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(units -> {
                // In auto-refresh mode saveToDB runs on the main thread, after
                // observeOn(mainThread).
                saveToDB(units);
            }, throwable -> {
                // The message is matched ignoring case; only this exact text leads to
                // showInvalidSession, and every other error is logged and shown.
                if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                    view.showInvalidSession();
                } else {
                    logger.error(Log.getStackTraceString(throwable));
                    view.showError(throwable.getMessage());
                }
            }));

        } else {
            logger.debug("Init without auto refresh");
            // A single 0L tick runs the transformer once; observeOn(io) makes saveToDB run on an
            // io thread here, which works because saveToDB opens its own Realm.
            mCompositeSubscription.add(Observable.just(0L)
                    .compose(new GroupRequestTransformer())
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(units -> {
                        saveToDB(units);
                    }, throwable -> {
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
                            view.showInvalidSession();
                        } else {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }
                    }));
        }
    }

    /**
     * Shares the subscription field with onRestoreSession, so starting either one cancels a login
     * still in flight from the other.
     */
    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed())
            subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(),
                view.getPassword()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(session -> {
                    view.showCreateSession(session);
                }, throwable -> {
                    logger.error(Log.getStackTraceString(throwable));
                    view.showError(throwable.getMessage());
                });
    }

    /**
     * Same login request as onCreateSession; only the view callback that receives the session
     * differs.
     */
    @Override
    public void onRestoreSession() {
        if (!subscription.isDisposed())
            subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(),
                view.getPassword()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(session -> {
                    view.showRestoreSession(session);
                }, throwable -> {
                    logger.error(Log.getStackTraceString(throwable));
                    view.showError(throwable.getMessage());
                });
    }

    /**
     * Streams are disposed before the Realm is closed, so the query subscription cannot deliver
     * results from a closed instance.
     */
    @Override
    public void onStop() {
        if (!mCompositeSubscription.isDisposed())
            mCompositeSubscription.dispose();

        if (!subscription.isDisposed())
            subscription.dispose();

        if (!subscriptionDB.isDisposed())
            subscriptionDB.dispose();

        if (!db.isClosed())
            db.close();
    }

    private Observable<List<Unit>> getFullUnitsFromServerObservable() {
        if (view.getGroup().getUnits() == null) {
            return Observable.empty();
        } else {
            final int size = view.getGroup().getUnits().size();
            return Observable.fromIterable(view.getGroup().getUnits())
                    .flatMap(unit -> model.getUnitInfo(view.getServerDns(),
                            view.getServerType(), view.getSessionId(), unit.getId()))
                    .collect(new Callable<List<Unit>>() {
                        @Override
                        public List<Unit> call() throws Exception {
                            return new ArrayList<Unit>(size);
                        }
                    }, (units, unit) -> units.add(unit))
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }


    /**
     * Ignores the tick value and turns each tick into a request for all groups of the session, not
     * only the view's group. Because flatMap is used, a request slower than the polling interval
     * can overlap with the next one.
     */
    private class GroupRequestTransformer implements ObservableTransformer<Long, List<Unit>> {
        @Override
        public ObservableSource<List<Unit>> apply(Observable<Long> upstream) {
            return upstream.flatMap(new Function<Long, ObservableSource<Group[]>>() {
                @Override
                public ObservableSource<Group[]> apply(Long aLong) throws Exception {
                    return model.getGroups(view.getServerDns(), view.getServerType(), view.getSessionId());
                }
            }).map(new Function<Group[], List<Unit>>() {
                @Override
                public List<Unit> apply(Group[] groups) throws Exception {
                    List<Unit> list = new ArrayList<>();
                    // With groups holding 2 units, no unit list and 1 unit, the result has 3
                    // units; a unit listed in two groups is added twice.
                    for (Group g : groups) {
                        // a group without its unit list adds none
                        if (g.getUnits() == null) continue;
                        for (Unit u : g.getUnits()) {
                            list.add(u);
                        }
                    }
                    return list;
                }
            });
        }
    }

    /**
     * Opens its own Realm because it may run on an io thread, where the constructor's instance is
     * not usable; executeTransaction commits all units together or cancels on an uncaught
     * exception.
     */
    private void saveToDB(List<Unit> units) {
        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                for (Unit unit : units) {
                    // Catching NullPointerException per unit lets one bad unit be dropped without
                    // cancelling the whole transaction.
                    try {

                        // Lookup by id sees uncommitted writes of this transaction, so a duplicate
                        // later in the list updates the copy just inserted instead of inserting
                        // again.
                        Unit insertedUnit = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();

                        if (insertedUnit == null) {
                            realm.copyToRealm(unit);
                        } else {

                            // Only non-null incoming fields overwrite stored ones: a unit arriving
                            // with lat set and speed null gets its new lat and keeps its stored
                            // speed.
                            if (unit.getName() != null)
                                insertedUnit.setName(unit.getName());
                            if (unit.getTime() != null)
                                insertedUnit.setTime(unit.getTime());
                            if (unit.getLon() != null)
                                insertedUnit.setLon(unit.getLon());
                            if (unit.getLat() != null)
                                insertedUnit.setLat(unit.getLat());
                            if (unit.getSpeed() != null)
                                insertedUnit.setSpeed(unit.getSpeed());
                            if (unit.getCourse() != null)
                                insertedUnit.setCourse(unit.getCourse());
                            if (unit.getSats() != null)
                                insertedUnit.setSats(unit.getSats());
                            if (unit.getAddress() != null)
                                insertedUnit.setAddress(unit.getAddress());
                            if (unit.getPhone() != null)
                                insertedUnit.setPhone(unit.getPhone());
                            if (unit.getIcon() != null)
                                insertedUnit.setIcon(unit.getIcon());
                            if (unit.getDriverName() != null)
                                insertedUnit.setDriverName(unit.getDriverName());
                            if (unit.getDriverPhone() != null)
                                insertedUnit.setDriverPhone(unit.getDriverPhone());
                            if (unit.getMove() != null)
                                insertedUnit.setMove(unit.getMove());
                            if (unit.getIgn() != null)
                                insertedUnit.setIgn(unit.getIgn());
                            if (unit.getParams() != null)
                                insertedUnit.setParams(unit.getParams());
                            if (unit.getSensors() != null)
                                insertedUnit.setSensors(unit.getSensors());
                            if (unit.getCustom() != null)
                                insertedUnit.setCustom(unit.getCustom());
                            if (unit.getCmd() != null)
                                insertedUnit.setCmd(unit.getCmd());

                        }
                    } catch (NullPointerException e) {
                        // skip units that cannot be stored
                    }

                }
            }
        });
        // Balances the getDefaultInstance call at the top of this method.
        db.close();
    }
}
