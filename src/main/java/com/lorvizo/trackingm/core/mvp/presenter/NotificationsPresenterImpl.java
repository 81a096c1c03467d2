/*
 * Loads the notification list from the server and switches single notifications on request,
 * reporting progress, results and errors to the view. All four actions share one Disposable, so
 * starting any of them cancels whichever request is still running. onStop cancels the last request
 * and closes the Realm instance opened in the constructor. Requests run on the io scheduler and
 * deliver on the main thread. An error message of "Invalid session", matched ignoring case, also
 * tells the view to renew its session.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.NotificationsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsPresenterImpl implements NotificationsPresenter {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsPresenterImpl.class);

    private NotificationsView view;
    private Model model;
    private Realm db;

    /**
     * Starts as a live empty disposable, so the first action can dispose it without a null check.
     * Each action then replaces it with its own subscription.
     */
    private Disposable subscription = Disposables.empty();

    public NotificationsPresenterImpl(Context context, NotificationsView view) {
        this.view = view;
        this.model = new ModelImpl();

        db = Realm.getDefaultInstance();
    }

    /**
     * Progress is turned on at subscription and turned off on completion, on error and on
     * cancellation, so every path that shows it also hides it.
     */
    @Override
    public void onGetNotifications() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.getNotifications(view.getServerDns()
                , view.getServerType(), view.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        view.showProgress(true);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        view.showProgress(false);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The session check and the progress reset happen here, before the error
                        // reaches the subscriber's error handler.
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                            view.showInvalidSession();

                        view.showProgress(false);
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        // a switch or login that cancels the load ends its progress too
                        view.showProgress(false);
                    }
                })
                .subscribe(new Consumer<List<Notification>>() {
                    @Override
                    public void accept(List<Notification> notifications) throws Exception {
                        view.showNotifications(notifications);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A null message is skipped, so an error without text shows nothing beyond
                        // the progress reset.
                        if (throwable.getMessage() != null)
                            view.showError(throwable.getMessage());
                    }
                });
    }

    /**
     * Sends the getSwitch() value for the notification named by getResourceId() and getId(). The
     * Boolean reply is not inspected: any successful reply leads to showData(). Errors show their
     * message as is, even when it is null.
     */
    @Override
    public void onSwitchNotificationClick() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.switchNotification(view.getServerDns()
                , view.getServerType()
                , view.getSessionId()
                , view.getResourceId()
                , view.getId()
                , view.getSwitch())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if ("Invalid session".equalsIgnoreCase(throwable.getMessage()))
                            view.showInvalidSession();
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        view.showData();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        view.showError(throwable.getMessage());
                    }
                });
    }

    /**
     * Logs in with the view's credentials after cancelling any running request, and hands the
     * session to showCreateSession on the main thread.
     */
    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.login(view.getServerDns(),view.getServerType(), view.getLogin(), view.getPassword())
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
                });
    }

    /**
     * Same login as onCreateSession, with the session going to showRestoreSession instead.
     */
    @Override
    public void onRestoreSession() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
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
                });
    }

    /**
     * Cancels the running request, then closes db unless it is already closed, so a repeated call
     * does nothing more.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();

        if(!db.isClosed()) db.close();
    }
}
