/*
 * Loads the server list for its view. The model's Observable runs on the io scheduler, and its
 * results reach the view on the main thread. A single subscription field holds the request, and
 * both a new load and onStop dispose it first.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.view.LogoView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoPresenterImpl implements LogoPresenter{

    private final static Logger logger = LoggerFactory.getLogger(LogoPresenterImpl.class);

    private Model model;
    private LogoView view;
    /**
     * Starts as an empty placeholder so the dispose checks never meet null.
     */
    private Disposable subscription = Disposables.empty();

    public LogoPresenterImpl(Context context, LogoView view) {
        this.view = view;
        this.model = new ModelImpl();
    }

    @Override
    public void onLoadServers() {
        // Cancels a load that is still running, so only the latest result reaches the view.
        if (!subscription.isDisposed()) subscription.dispose();
        subscription = model.getServers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        servers -> view.showServers(servers),
                        throwable -> {
                            // Logs the full stack trace but shows only the message to the view.
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }
                );
    }

    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();
    }

    @Override
    public void onCreateSession() {

    }

    @Override
    public void onRestoreSession() {

    }
}
