/*
 * Shows the locally stored geo items in a view, optionally narrowed by a name filter, and offers
 * the same login actions for creating or restoring a session. The list is a live Realm query on
 * the main thread, so it is delivered again whenever GeoItem rows change. Login goes through a
 * Model on an io thread. All actions share one subscription, which onStop disposes before closing
 * the Realm from the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.GeoItemsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoItemsPresenterImpl implements GeoItemsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(GeoItemsPresenterImpl.class);

    private GeoItemsView view;
    private Model model;
    private Disposable subscription = Disposables.empty();
    private Realm db;

    public GeoItemsPresenterImpl(Context context, GeoItemsView view) {
        this.view = view;
        model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetGeoItems() {
        if (!subscription.isDisposed()) subscription.dispose();

        // A null or empty filter leaves the query unrestricted, so every geo item is shown.
        // Otherwise contains matches the text anywhere in name using Realm's default
        // case-sensitive comparison, so "Dep" matches "Depot 2" but not "depot 2".
        RealmQuery<GeoItem> query = db.where(GeoItem.class);
        if (view.getFilter() != null && !view.getFilter().equals(""))
            query.contains("name", view.getFilter());
        // The results are sorted by name, and the observable emits the sorted collection again
        // after each change. Calling onGetGeoItems again, for example after the filter changes,
        // replaces this subscription.
        subscription = query.findAll()
                .sort("name")
                .asChangesetObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<CollectionChange<RealmResults<GeoItem>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<GeoItem>> geoItemsChange) throws Exception {
                                // Passes the live collection, which stays usable only while db is
                                // open.
                                view.showData(geoItemsChange.getCollection());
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
     * Disposing before closing means no Realm emission arrives for an instance that is already
     * closed.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();

        if (!db.isClosed()) {
            db.close();
        }
    }
}
