/*
 * Drives the login screen: it fetches the server list, logs in, and checks a stored session,
 * running each model Observable on the io scheduler and delivering results to the view on the
 * Android main thread. All requests share one subscription field, and each new request disposes
 * the previous one first, so at most one is live. A default Realm instance opened in the
 * constructor is wiped after a successful login and closed in onStop. Session checks pass through
 * RestoreSessionErrorTransformer, which logs in again and resubscribes when the server reports an
 * invalid session.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.core.mvp.view.LogInView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInPresenterImpl implements LogInPresenter {

    private final static Logger logger = LoggerFactory.getLogger(LogInPresenterImpl.class);

    private Realm db;
    private Model model;
    private LogInView view;
    /**
     * Holds the one live request; it starts as an empty placeholder so the dispose checks in every
     * method never meet null.
     */
    private Disposable subscription = Disposables.empty();

    public LogInPresenterImpl(Context context, LogInView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onLoadServers() {
        // Cancels any login or session check still running before the list fetch takes its place.
        if (!subscription.isDisposed()) subscription.dispose();
        subscription = model.getServers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        servers -> view.showServers(servers),
                        throwable -> {
                            // The full stack trace goes to the log, but only the message goes to
                            // the view.
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }
                );
    }

    @Override
    public void onLogInButtonClick() {
        if (!subscription.isDisposed()) subscription.dispose();
        subscription = model
                .login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(session -> {
                    // Placed after observeOn, so this runs on the main thread, where db is used.
                    // The wipe of every Realm object is queued on a background transaction and not
                    // awaited, so showSession can run before it commits. A failed login skips this
                    // step and leaves stored data in place.
                    db.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.deleteAll();
                        }
                    });
                })
                .subscribe(
                        session -> view.showSession(session),
                        throwable -> {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        });
    }

    @Override
    public void onCheckSession() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Completion, not onNext, tells the view the session is valid; emitted notifications are
        // only logged. An invalid session is handled by the transformer, and any other error,
        // including a failed re-login, reaches showError.
        subscription = this.model.getNotifications(view.getServerDns(), view.getServerType(), view.getSessionId())
                .compose(new RestoreSessionErrorTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notifications -> {
                    Log.e("onCheckSession", "accept: " + notifications);
                }, throwable -> {
                    Log.e("onCheckSession", "accept: " + throwable.getMessage());
                    view.showError(throwable.getMessage());
                }, () -> {
                    view.showSessionValid();
                });
    }

    @Override
    public void onCreateSession() {

    }

    @Override
    public void onRestoreSession() {

    }

    @Override
    public void onStop() {
        if (!subscription.isDisposed()) subscription.dispose();
        // Closes the Realm opened in the constructor; the isClosed check makes a second onStop
        // harmless.
        if (!db.isClosed()) db.close();
    }


    // Logs in again and retries the source when the server reports an invalid session
    public class RestoreSessionErrorTransformer implements ObservableTransformer<List<Notification>, List<Notification>> {
        /**
         * retryWhen hands each upstream error to switchMap. If the message equals "Invalid
         * session", ignoring case, it logs in again with the view's current credentials, and each
         * session that login emits is shown through showRestoreSession and makes retryWhen
         * resubscribe to the source. Any other error becomes Observable.error, which ends retrying
         * and passes the error downstream. A newer error makes switchMap drop a re-login that is
         * still running.
         */
        public ObservableSource<List<Notification>> apply(Observable<List<Notification>> source) {
            return source.retryWhen(errors -> {
                return errors.switchMap((Function<Throwable, ObservableSource<?>>) error -> {
                    if ("Invalid session".equalsIgnoreCase(error.getMessage())) {
                        return model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(session -> {
                                    view.showRestoreSession(session);
                                });
                    } else {
                        return Observable.error(error);
                    }
                });
            });
        }
    }
}
