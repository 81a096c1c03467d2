/*
 * Registers or removes this device's push token on the server, but only when the view reports push
 * notifications as enabled. Both actions read server, session and credential values from the view
 * at call time. They call the Model on the io scheduler and report back on the main thread. They
 * share one subscription, so a new request cancels the pending one, and onStop cancels it as well.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.push.core.mvp.model.Model;
import com.lorvizo.trackingm.push.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.push.core.mvp.view.PushManagerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushManagerPresenterImpl implements PushManagerPresenter {
    private static final Logger logger = LoggerFactory.getLogger(PushManagerPresenterImpl.class);

    private PushManagerView view;
    private Model model;
    private Disposable subscription = Disposables.empty();

    public PushManagerPresenterImpl(Context context, PushManagerView view) {
        this.view = view;
        this.model = new ModelImpl();
    }

    @Override
    public void onStop() {
        // The presenter holds no other resource, so cancelling the pending request is all onStop
        // does.
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onAddPushToken() {
        Log.d("PushManager", "onAddPushToken");
        // If push notifications are disabled, no request is made and the view gets no callback.
        if (view.isShowPushNotify()) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }

            subscription =
                    model.addPush(
                            view.getServerDns(),
                            view.getServerType(),
                            view.getSessionId(),
                            view.getToken(),
                            view.getLogin(),
                            view.getPassword())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Boolean>() {
                                // A successful registration calls nothing on the view; the Boolean
                                // result is ignored.
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // On failure, the stack trace is logged and only the message
                                    // is passed to showError.
                                    logger.error(Log.getStackTraceString(throwable));
                                    view.showError(throwable.getMessage());
                                }
                            });
        }
    }

    @Override
    public void onRemovePushToken() {
        // Unlike onAddPushToken, the disabled branch still ends with showRemoveToken, so the view
        // gets the same completion callback whether or not a server call was made.
        if (view.isShowPushNotify()) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }

            subscription =
                    model.delPush(
                            view.getServerDns(),
                            view.getServerType(),
                            view.getSessionId(),
                            view.getToken())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    // showRemoveToken is called only after the server call
                                    // succeeds; on failure only showError runs.
                                    view.showRemoveToken();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    logger.error(Log.getStackTraceString(throwable));
                                    view.showError(throwable.getMessage());
                                }
                            });
        } else
            view.showRemoveToken();
    }
}
