/*
 * Drives a map screen by joining live Realm queries with server requests and pushing the results
 * to the view. Units and geo items reach the view from the local Realm database through changeset
 * observables. Server group requests, made once or repeated on a timer, write their units into
 * Realm, so fresh server data reaches the view through the Unit query rather than directly. Geo
 * items are fetched from the server only when none are stored. Subscriptions are collected in one
 * CompositeDisposable that onSyncUnits renews and onStop disposes, and onStop also closes the
 * Realm instance opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.MapView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;
import io.realm.rx.ObjectChange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapPresenterImpl implements MapPresenter {

    private static final Logger logger = LoggerFactory.getLogger(MapPresenterImpl.class);

    private MapView view;
    private Model model;
    /**
     * Realm instance opened by the constructor and shared by every query, transaction and
     * changeset observable here. Realm instances are confined to the thread that opened them, so
     * the pipelines below keep their Realm work on the Android main thread.
     */
    private Realm db;

    /**
     * Holds the subscriptions added by onSyncUnits, onLoadMessages, onLoadGeoItem and the session
     * methods. Disposing it cancels them all at once.
     */
    private CompositeDisposable mCompositeSubscription;

    /**
     * Each presenter opens its own reference to the default Realm, which onStop must close.
     */
    public MapPresenterImpl(Context context, MapView view) {

        this.mCompositeSubscription = new CompositeDisposable();
        this.view = view;
        this.model = new ModelImpl();

        this.db = Realm.getDefaultInstance();
    }

    /**
     * Requests full info for each unit id held by the view and gathers the replies into one list,
     * emitted once after every request has finished. flatMap merges replies as they arrive, so the
     * list follows reply order, not id order. An empty id list yields one empty list, and any
     * failing request fails the whole result.
     */
    private Observable<List<Unit>> getFullUnitsFromServerObservable() {

        return Observable.fromIterable(view.getUnitsIds())
                .flatMap(new Function<String, ObservableSource<Unit>>() {
                    @Override
                    public ObservableSource<Unit> apply(String it) throws Exception {
                        return model.getUnitInfo(view.getServerDns()
                                , view.getServerType()
                                , view.getSessionId()
                                , it);
                    }
                })
                .collect(new Callable<List<Unit>>() {
                    // A new list is made for each subscription, so repeated subscriptions do not
                    // share results.
                    @Override
                    public List<Unit> call() {
                        return new ArrayList<>();
                    }
                }, new BiConsumer<List<Unit>, Unit>() {
                    @Override
                    public void accept(List<Unit> units, Unit unit) throws Exception {
                        units.add(unit);
                    }
                }).toObservable().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Turns each Long tick into one groups request and flattens the units of all groups into one
     * list; the tick value itself is ignored. Because flatMap emits replies as they arrive, a slow
     * reply can follow the reply to a later tick.
     */
    private class GroupRequestTransformer implements ObservableTransformer<Long, List<Unit>> {
        public ObservableSource<List<Unit>> apply(Observable<Long> it) {
            return it.flatMap(new Function<Long, ObservableSource<Group[]>>() {
                @Override
                public ObservableSource<Group[]> apply(Long aLong) throws Exception {
                    return model.getGroups(view.getServerDns()
                            , view.getServerType()
                            , view.getSessionId());
                }
            }).map(new Function<Group[], List<Unit>>() {
                @Override
                public List<Unit> apply(Group[] groups) throws Exception {
                    // Example: groups holding units [a, b] and [c] give [a, b, c]; an empty groups
                    // array gives an empty list. A unit listed in two groups appears twice, and
                    // copyToRealmOrUpdate then updates the same row by primary key.
                    ArrayList<Unit> result = new ArrayList<Unit>();

                    for (Group group : groups) {
                        for (Unit unit : group.getUnits()) {
                            result.add(unit);
                        }
                    }

                    return result;
                }
            });
        }
    }

    /**
     * Writes the units into Realm synchronously on the calling thread, inserting new rows and
     * updating existing ones by primary key. Exceptions inside the transaction are logged and not
     * rethrown, so the transaction still commits and the stream goes on. These writes make the
     * Unit query in onSyncUnits emit, which is how server data reaches the view.
     */
    private Consumer<List<Unit>> saveToDBAction = new Consumer<List<Unit>>() {
        @Override
        public void accept(final List<Unit> units) throws Exception {

            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    try {
                        realm.copyToRealmOrUpdate(units);
                    } catch (Exception e) {
                        logger.error(Log.getStackTraceString(e));
                    }
                }
            });
        }
    };

    /**
     * Sets up the whole map: two live Realm queries that feed units and geo items to the view, a
     * groups sync whose units are saved to Realm, and a geo item download when none are stored.
     * The groups sync repeats every getTimeOut() seconds with auto refresh on, and runs once
     * otherwise. A repeat call cancels the previous subscriptions first, so two refresh timers
     * never run side by side.
     */
    @Override
    public void onSyncUnits() {
        // A disposed CompositeDisposable at once disposes anything added to it later, so a fresh
        // one is needed before the new subscriptions are added.
        if (!mCompositeSubscription.isDisposed()) {
            mCompositeSubscription.dispose();
            mCompositeSubscription = new CompositeDisposable();
        }

        // The array size and the copy come from two separate getUnitsIds() calls, so both must see
        // the same ids.
        int unitsCount = view.getUnitsIds().size();
        String[] unitsIds = new String[unitsCount];
        view.getUnitsIds().toArray(unitsIds);

        // in() does not accept an empty array
        if (unitsCount == 0) unitsIds = new String[]{"-1"};

        // With no ids, the placeholder "-1" is queried. It matches only a unit whose id is "-1",
        // so the view normally gets an empty result. findAll is synchronous, so the first emission
        // carries the stored units at once, and each later write to a matching unit emits the live
        // results again. The id filter is fixed here, so ids added to the view later show only
        // after onSyncUnits runs again.
        mCompositeSubscription.add(
                db.where(Unit.class)
                        .in("id", unitsIds)
                        .findAll().asChangesetObservable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<CollectionChange<RealmResults<Unit>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<Unit>> realmResultsCollectionChange) throws Exception {
                                view.showUnits(realmResultsCollectionChange.getCollection());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        })
        );

        // Unlike the unit query, this one uses findAllAsync and has no filter, so every stored geo
        // item is shown. Later geo item writes, including the download below, make it emit again.
        mCompositeSubscription.add(
                db.where(GeoItem.class)
                        .findAllAsync().asChangesetObservable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<CollectionChange<RealmResults<GeoItem>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<GeoItem>> listCollectionChange) throws Exception {
                                view.showGeoItems(listCollectionChange.getCollection());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        })
        );

        // interval(0, getTimeOut()) ticks at once and then every getTimeOut() seconds on the io
        // scheduler. The view getters and the groups request for each tick run on that thread, and
        // results move to the main thread before saveToDBAction touches db. Example: a timeout of
        // 30 fetches at 0 s, 30 s, 60 s and so on until the composite is disposed. Any error,
        // including one failed request, ends the timer.
        if (view.isAutoRefresh()) {
            logger.debug("Init with auto refresh");
            mCompositeSubscription.add(
                    Observable.<List<Unit>>defer(new Callable<ObservableSource<List<Unit>>>() {
                        @Override
                        public Observable<List<Unit>> call() {
                            return Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io())
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .compose(new GroupRequestTransformer())
                                    .observeOn(AndroidSchedulers.mainThread());
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(saveToDBAction)
                            .subscribe(new Consumer<List<Unit>>() {
                                // Nothing is done here: saving happens in doOnNext, and the view
                                // updates through the Unit query subscription.
                                @Override
                                public void accept(List<Unit> units) throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Log.e("MapPresenterImpl", Log.getStackTraceString(throwable));
                                    // Only an "Invalid session" message, matched ignoring case,
                                    // reaches the view; a null message does not match, and other
                                    // failures are only logged.
                                    if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                        view.showInvalidSession();
                                }
                            }));

        } else {
            // A single 0 item drives one groups request. No scheduler is applied before the
            // request, so the view getters and model.getGroups are invoked and subscribed on the
            // calling thread.
            logger.debug("Init without auto refresh");
            mCompositeSubscription.add(
                    Observable.just(0l)
                            .compose(new GroupRequestTransformer())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(saveToDBAction)
                            .subscribe(new Consumer<List<Unit>>() {
                                // As in the timer branch, results only matter through
                                // saveToDBAction and the Unit query.
                                @Override
                                public void accept(List<Unit> units) throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Log.e("MapPresenterImpl", Log.getStackTraceString(throwable));
                                    if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                        view.showInvalidSession();
                                }
                            }));
        }

        // count() runs synchronously, so once any geo item is stored, onSyncUnits does not
        // download them again.
        if (db.where(GeoItem.class).count() <= 0) {
            mCompositeSubscription.add(
                    model.getGeoItems(view.getServerDns()
                            , view.getServerType()
                            , view.getSessionId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(new Consumer<GeoItem[]>() {
                                @Override
                                public void accept(final GeoItem[] geoItems) throws Exception {
                                    // executeTransactionAsync writes on a Realm background thread,
                                    // so the main thread is not blocked. When the write commits,
                                    // the geo item query above emits.
                                    db.executeTransactionAsync(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                                        }
                                    });
                                }
                            })
                            .doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                        view.showInvalidSession();
                                }
                            })
                            .subscribe(new Consumer<GeoItem[]>() {
                                @Override
                                public void accept(GeoItem[] geoItems) throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Log.e("MapPresenterImpl", Log.getStackTraceString(throwable));
                                    if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                        view.showInvalidSession();
                                }
                            }));
        }

    }

    /**
     * Shows stored messages whose time lies between getTimeFrom() and getTimeTo(), both ends
     * included, so a message whose time equals getTimeTo() is shown. The results re-emit on each
     * change to matching messages. The current composite is not cleared first, so each call adds
     * another live query beside the earlier ones.
     */
    @Override
    public void onLoadMessages() {
        mCompositeSubscription.add(
                db.where(Message.class)
                        .greaterThanOrEqualTo("time", view.getTimeFrom())
                        .lessThanOrEqualTo("time", view.getTimeTo())
                        .findAll()
                        .asChangesetObservable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                    view.showInvalidSession();
                            }
                        })
                        .subscribe(new Consumer<CollectionChange<RealmResults<Message>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<Message>> collectionChange) throws Exception {
                                view.showMessages(collectionChange.getCollection());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        }));
    }

    /**
     * Binds the view to the stored geo item whose id equals getGeoItemId(). It emits once that
     * item is stored, and again on every change to it.
     */
    @Override
    public void onLoadGeoItem() {
        mCompositeSubscription.add(
                db.where(GeoItem.class)
                        .equalTo("id", view.getGeoItemId())
                        .findAll()
                        .asChangesetObservable()
                        .filter(new Predicate<CollectionChange<RealmResults<GeoItem>>>() {
                            @Override
                            public boolean test(CollectionChange<RealmResults<GeoItem>> change) throws Exception {
                                // Empty results are dropped so that get(0) below always has an
                                // item. Until a matching item is stored, nothing reaches the view.
                                return !change.getCollection().isEmpty();
                            }
                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                                    view.showInvalidSession();
                            }
                        })
                        .subscribe(new Consumer<CollectionChange<RealmResults<GeoItem>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<GeoItem>> res) throws Exception {
                                // If several stored items match the id, only the first in the
                                // results is shown.
                                view.showGeoItem(res.getCollection().get(0));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        }));
    }

    /**
     * Logs in with the view's credentials on the io scheduler and hands the new session to the
     * view on the main thread. Failures are logged and their message is shown.
     */
    @Override
    public void onCreateSession() {
        mCompositeSubscription.add(
                model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Session>() {
                    @Override
                    public void accept(Session session) throws Exception {
                        view.showCreateSession(session);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }
                }));
    }

    /**
     * Same login request as onCreateSession; only the view callback differs, with the session
     * going to showRestoreSession.
     */
    @Override
    public void onRestoreSession() {
        mCompositeSubscription.add(
                model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Session>() {
                    @Override
                    public void accept(Session session) throws Exception {
                        view.showRestoreSession(session);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }
                }));
    }

    /**
     * Ends this presenter's use: after it, view is null and db is closed. Subscriptions are
     * disposed before db is closed, so their Realm listeners are removed while the Realm is still
     * open. The isClosed check lets a second call pass without closing twice.
     */
    @Override
    public void onStop() {
        if (!mCompositeSubscription.isDisposed())
            mCompositeSubscription.dispose();

        view = null;

        if(!db.isClosed()) db.close();
    }
}
