/*
 * Shows the locally stored units, optionally narrowed by the view's filter text, as a live list
 * that refreshes whenever the Realm data changes, and also runs the model's login for the view.
 * Both kinds of work share one subscription, so each call cancels the stream the previous call
 * started. The Realm instance opened in the constructor is closed in onStop.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.SelectUnitsView;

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

public class SelectUnitsPresenterImpl implements SelectUnitsPresenter {
	
	private static final Logger logger = LoggerFactory.getLogger(SelectUnitsPresenterImpl.class);
	
	private SelectUnitsView view;
	private Model model;
	private Disposable subscription = Disposables.empty();
	private Realm db;
	
	public SelectUnitsPresenterImpl(Context context, SelectUnitsView selectUnitsView) {
		view = selectUnitsView;
		model = new ModelImpl();
		db = Realm.getDefaultInstance();
	}
	
	@Override
	public void onGetUnits() {
		if (!subscription.isDisposed()) subscription.dispose();
		// No name checks are applied here, so with no filter every stored unit is listed,
		// including units without a name.
		RealmQuery<Unit> query = db.where(Unit.class);
		// A null or empty filter means no narrowing. Otherwise contains does a case-sensitive
		// substring match: filter "van" keeps "caravan 2" but not "Van 3".
		if (view.getFilter() != null && !view.getFilter().equals("")) {
			query.contains("name", view.getFilter());
		}
		// The filter is read only while the query is built, so a changed filter takes effect only
		// when onGetUnits is called again and rebuilds the query.
		subscription = query.findAll()
				.sort("name")
				.asChangesetObservable()
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<CollectionChange<RealmResults<Unit>>>() {
					@Override
					public void accept(CollectionChange<RealmResults<Unit>> results) throws Exception {
						view.showData(results.getCollection());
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
	public void onCreateSession() {
		if (!subscription.isDisposed()) subscription.dispose();
		// Login runs on an I/O thread and delivers its result on the main thread; it cancels the
		// live unit list.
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
		// Closed after disposal; the presenter cannot load units again afterwards.
		if (!db.isClosed()) db.close();
	}
}
