/*
 * Shows the locally stored groups in a view, optionally filtered by name, and handles logging in
 * to create or restore a session. The group query is delivered only once, so the view changes only
 * when onGetGroups is called again. Login requests run through a Model on an io thread and report
 * back on the main thread. All actions share one subscription, which onStop disposes before
 * closing the Realm opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.GroupsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsPresenterImpl implements GroupsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(GroupsPresenterImpl.class);

    private GroupsView view;
    private Model model;
    private Disposable subscription = Disposables.empty();
    private Realm db;

    public GroupsPresenterImpl(Context context, GroupsView view) {
        this.view = view;
        model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetGroups() {
        if (!subscription.isDisposed()) subscription.dispose();

        RealmQuery<Group> query = db.where(Group.class);
        // The filter ignores case, so "bus" matches "Buses North". A null or empty filter shows
        // all groups.
        if (view.getFilter()!= null && !view.getFilter().equals(""))
            query.contains("name", view.getFilter(), Case.INSENSITIVE);
        subscription = query
                .findAll()
                .sort("name")
                .asChangesetObservable()
                .firstElement()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<CollectionChange<RealmResults<Group>>>() {
                            @Override
                            public void accept(CollectionChange<RealmResults<Group>> result) throws Exception {
                                // The view receives the Realm collection itself, which remains
                                // bound to db and is valid only until onStop closes it.
                                view.showData(result.getCollection());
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
     * Disposing first ends any login still in flight before the Realm instance is closed.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();

        if (!db.isClosed()) {
            db.close();
        }
    }
}
