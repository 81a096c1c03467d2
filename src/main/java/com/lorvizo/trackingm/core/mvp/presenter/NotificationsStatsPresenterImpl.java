/*
 * Sends a notification switch request on start and runs session logins. All three actions share
 * one Disposable, so each one cancels the request still running before it. Requests run on the io
 * scheduler and reach the view on the main thread. Errors are shown by message, and "Invalid
 * session", matched ignoring case, also tells the view to renew its session. No Realm instance is
 * held, so onStop only has the running request to cancel.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.NotificationsStatsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsStatsPresenterImpl implements NotificationsStatsPresenter {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsStatsPresenterImpl.class);

    private NotificationsStatsView view;
    private Model model;

    /**
     * Starts as a live empty disposable, so the first call can dispose it without a null check.
     */
    private Disposable subscription = Disposables.empty();

    public NotificationsStatsPresenterImpl(Context context, NotificationsStatsView view) {
        this.view = view;
        this.model = new ModelImpl();
    }

    /**
     * Sends the same switch request as a notification switch click, built from the view's resource
     * id, id and switch value. The Boolean reply is not inspected, so any successful reply leads
     * to showData().
     */
    @Override
    public void onStart() {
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
                        // The message is passed on as is, even when it is null; an "Invalid
                        // session" error has already reached the view through doOnError.
                        view.showError(throwable.getMessage());
                    }
                });
    }

    /**
     * Logs in with the view's credentials after cancelling any running request, and hands the
     * session to showCreateSession.
     */
    @Override
    public void onCreateSession() {
        if (!subscription.isDisposed()) subscription.dispose();

        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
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
     * Cancels the running request; calling it again has no further effect.
     */
    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();
    }
}
