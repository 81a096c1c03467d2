/*
 * Feeds a NotificationsView either from the server or from the local Realm store.
 * onLoadNotifications asks the Model for a list, using query values read from the view, and
 * onGetNotifications watches the stored Notification rows sorted by time. Both methods share one
 * subscription field, so starting either cancels whatever the other was running. Results and
 * errors reach the view on the Android main thread. onStop ends the subscription and closes the
 * Realm instance opened in the constructor, so onGetNotifications can't query after that.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.push.core.mvp.model.Model;
import com.lorvizo.trackingm.push.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.push.core.mvp.view.NotificationsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsPresenterImpl implements NotificationsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(NotificationsPresenterImpl.class);

    private NotificationsView view;
    private Model model;
    /**
     * Realm instances are tied to the thread that opened them, and the query in onGetNotifications
     * subscribes on the main thread, so the presenter must be built on the main thread.
     */
    private Realm db;
    /**
     * Starts as an empty placeholder, so the field is never null and the dispose checks work
     * before the first request.
     */
    private Disposable subscription = Disposables.empty();

    public NotificationsPresenterImpl(Context context, NotificationsView view) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onLoadNotifications() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        // The view getters are read once, when the call is made. The request runs on the io
        // scheduler and results come back on the main thread, where the view is touched.
        subscription =
                model.listPush(
                        view.getServerDns(),
                        view.getServerType(),
                        view.getSessionId(),
                        view.getToken(),
                        view.getLogin(),
                        view.getNotificationName(),
                        view.getTimeFrom(),
                        view.getTimeTo())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Notification[]>() {
                            @Override
                            public void accept(Notification[] notifications) throws Exception {
                                // Arrays.asList wraps the server array as a fixed-size List backed
                                // by that array.
                                view.showNotifications(Arrays.asList(notifications));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // The full stack trace goes to the log, while the view gets only
                                // the message, which may be null.
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        });
    }

    @Override
    public void onGetNotifications() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        // findAllAsync runs the query in the background, and the flowable emits the results again
        // each time stored Notifications change. showData can therefore be called many times,
        // sorted ascending by time, until this subscription is disposed.
        subscription =
                db.where(Notification.class)
                        .findAllAsync()
                        .sort("time")
                        .asFlowable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<RealmResults<Notification>>() {
                            @Override
                            public void accept(RealmResults<Notification> all) throws Exception {
                                view.showData(all);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.error(Log.getStackTraceString(throwable));
                                view.showError(throwable.getMessage());
                            }
                        });
    }

    @Override
    public void onStop() {
        // The subscription is disposed before the Realm is closed, so no change callback reads a
        // closed Realm.
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        // The isClosed check lets onStop run twice without closing the Realm a second time.
        if (!db.isClosed()) {
            db.close();
        }
    }
}
