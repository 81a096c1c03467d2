/*
 * Lists the stored units that have names as a live Realm stream, fetches a unit's track from the
 * model for a time range taken from the view, and runs logins. A fetched track replaces all stored
 * messages in one Realm transaction before its messages are shown. All these calls share one
 * subscription, so starting any of them cancels the previous one. onStop disposes it and closes
 * the Realm instance opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.TrackView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackPresenterImpl implements TrackPresenter {
	
	private static final Logger logger = LoggerFactory.getLogger(TrackPresenterImpl.class);
	
	private Disposable subscription = Disposables.empty();
	private TrackView view;
	private Model model;
	private Realm db;
	
	public TrackPresenterImpl(Context context, TrackView trackView) {
		view = trackView;
		model = new ModelImpl();
		db = Realm.getDefaultInstance();
	}
	
	@Override
	public void onGetUnits() {
		if (!subscription.isDisposed()) subscription.dispose();
		// Only units with a non-null, non-empty name are listed, sorted by name; the view gets the
		// whole live collection on each change.
		subscription = db.where(Unit.class)
				.isNotNull("name")
				.isNotEmpty("name")
				.findAll()
				.sort("name")
				.asChangesetObservable()
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<CollectionChange<RealmResults<Unit>>>() {
					@Override
					public void accept(CollectionChange<RealmResults<Unit>> units) throws Exception {
						view.showData(units.getCollection());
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
	public void onGetMessages() {
		if (!subscription.isDisposed()) subscription.dispose();
		// Server, session id, unit id and time range are read from the view at call time. The
		// stream delivers a pair whose second part is the message list; the Double part is only
		// logged.
		subscription = model.createTrack(view.getServerDns(),
				view.getServerType(),
				view.getSessionId(),
				view.getUnitId(),
				view.getTimeFrom(),
				view.getTimeTo())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Consumer<Pair<Double, List<Message>>>() {
					// Runs after observeOn, so the transaction happens on the main thread where db
					// was opened. executeTransaction is synchronous, so the messages are stored
					// before the view is told.
					@Override
					public void accept(final Pair<Double, List<Message>> doubleListPair) throws Exception {
						// replace the stored messages with the new track
						db.executeTransaction(new Realm.Transaction() {
							@Override
							public void execute(Realm realm) {
								// Deleting every Message first means the store holds only the
								// latest track. Both steps share one transaction, so a failure
								// rolls back, the old messages stay, and the exception reaches the
								// error handler.
								realm.delete(Message.class);
								realm.copyToRealmOrUpdate(doubleListPair.second);
							}
						});
					}
				})
				.doOnError(new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// Runs before the subscriber's error handler. The match ignores case, so
						// "INVALID SESSION" also counts.
						if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
							view.showInvalidSession();
						}
					}
				})
				.subscribe(new Consumer<Pair<Double, List<Message>>>() {
					@Override
					public void accept(Pair<Double, List<Message>> doubleListPair) throws Exception {
						logger.debug("MESSAGES: " + doubleListPair);
						view.showTrackData(doubleListPair.second);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						logger.error(Log.getStackTraceString(throwable));
						// Any other error, including one whose message is null, goes to showError
						// with its message.
						if ("Invalid session".equalsIgnoreCase(throwable.getMessage())) {
							view.showInvalidSession();
						} else {
							logger.error(Log.getStackTraceString(throwable));
							view.showError(throwable.getMessage());
						}
					}
				});
	}
	
	@Override
	public void onCreateSession() {
		if (!subscription.isDisposed()) subscription.dispose();
		// Login runs on an I/O thread and delivers its Session on the main thread; it cancels a
		// live unit list or a track fetch.
		subscription = model.login(view.getServerDns(),
				view.getServerType(),
				view.getLogin(),
				view.getPassword())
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
	
	@Override
	public void onRestoreSession() {
		if (!subscription.isDisposed()) subscription.dispose();
		subscription = model.login(view.getServerDns(),
				view.getServerType(),
				view.getLogin(),
				view.getPassword())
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
	
	@Override
	public void onStop() {
		if (!subscription.isDisposed()) subscription.dispose();
		// After this, the presenter cannot query or store units or messages.
		if (!db.isClosed()) db.close();
	}
}
