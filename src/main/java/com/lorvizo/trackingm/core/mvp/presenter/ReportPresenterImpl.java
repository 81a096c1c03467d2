/*
 * Feeds a report screen from the local Realm database and from the model's login call. onLoadData
 * uses the view's report type to choose between units with reports and groups with report groups,
 * and pushes each new pairing to the view on the main thread. Every starting method first disposes
 * the one shared subscription, so a data load and a login cancel each other and only the latest
 * stream stays live. The Realm instance is opened in the constructor and closed in onStop, so
 * onStop has to be the last call.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.ReportView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPresenterImpl implements ReportPresenter {
	
	private static final Logger logger = LoggerFactory.getLogger(ReportPresenterImpl.class);
	
	private ReportView view;
	private Model model;
	/**
	 * Never null, so the dispose check before each new stream needs no null test.
	 */
	private Disposable subscription = Disposables.empty();
	/**
	 * Realm instance bound to the thread that built the presenter; the changeset streams and
	 * onStop use it from the main thread.
	 */
	private Realm db;

	/**
	 * Opens a Realm instance that this presenter owns until onStop closes it.
	 */
	public ReportPresenterImpl(Context context, ReportView reportView) {
		view = reportView;
		model = new ModelImpl();
		db = Realm.getDefaultInstance();
	}

	@Override
	public void onLoadData() {
		// Cancels any earlier data or login stream, so repeated calls never stack up observers.
		if (!subscription.isDisposed()) subscription.dispose();
		// type 0: per-unit reports, otherwise per-group reports
		if (view.getReportType() == 0) {
			// combineLatest pairs the latest units with the latest reports, so a change in either
			// collection refreshes the view once both have emitted. Realm changeset
			// streams never complete and must stay on the main thread, where db was opened. Only
			// non-empty names are listed, sorted by name.
			subscription = Observable.combineLatest(db.where(Unit.class).isNotNull("name").isNotEmpty("name").findAll().sort("name").asChangesetObservable(),
					db.where(Report.class).isNotNull("name").isNotEmpty("name").findAll().sort("name").asChangesetObservable(),
					new BiFunction<CollectionChange<RealmResults<Unit>>, CollectionChange<RealmResults<Report>>, Pair<RealmResults<Unit>, RealmResults<Report>>>() {
						@Override
						public Pair<RealmResults<Unit>, RealmResults<Report>> apply(CollectionChange<RealmResults<Unit>> unitsChange,
						                                                            CollectionChange<RealmResults<Report>> reportsChange) throws Exception {
							// getCollection gives the live, sorted results and drops the change
							// set, so the view gets whole collections each time.
							return new Pair<>(unitsChange.getCollection(), reportsChange.getCollection());
						}
					})
					.subscribeOn(AndroidSchedulers.mainThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<Pair<RealmResults<Unit>, RealmResults<Report>>>() {
						@Override
						public void accept(Pair<RealmResults<Unit>, RealmResults<Report>> data) throws Exception {
							// data.first holds the units and data.second the reports, in the order
							// the two sources were passed to combineLatest.
							view.showReportData(data.first, data.second);
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							// The full stack trace is logged and only the message reaches the
							// view. After an error the combined stream has ended, so onLoadData
							// must be called again to resume.
							logger.error(Log.getStackTraceString(throwable));
							view.showError(throwable.getMessage());
						}
					});
		} else {
			// Groups whose id equals "0" are left out, as are groups and report groups without a
			// name.
			subscription = Observable.combineLatest(db.where(Group.class).isNotNull("name").isNotEmpty("name").notEqualTo("id", "0").findAll().sort("name").asChangesetObservable(),
					db.where(ReportGroup.class).isNotNull("name").isNotEmpty("name").findAll().sort("name").asChangesetObservable(),
					new BiFunction<CollectionChange<RealmResults<Group>>, CollectionChange<RealmResults<ReportGroup>>, Pair<RealmResults<Group>, RealmResults<ReportGroup>>>() {
						@Override
						public Pair<RealmResults<Group>, RealmResults<ReportGroup>> apply(CollectionChange<RealmResults<Group>> groupsChange,
						                                                                  CollectionChange<RealmResults<ReportGroup>> reportGroupsChange) throws Exception {
							return new Pair<>(groupsChange.getCollection(), reportGroupsChange.getCollection());
						}
					})
					.subscribeOn(AndroidSchedulers.mainThread())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<Pair<RealmResults<Group>, RealmResults<ReportGroup>>>() {
						@Override
						public void accept(Pair<RealmResults<Group>, RealmResults<ReportGroup>> data) throws Exception {
							view.showReportGroupData(data.first, data.second);
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							logger.error(Log.getStackTraceString(throwable));
							view.showError(throwable.getMessage());
						}
					});
		}
	}

	@Override
	public void onExecReport() {

	}

	@Override
	public void onCreateSession() {
		if (!subscription.isDisposed()) subscription.dispose();
		// Login runs on an I/O thread and its Session is delivered on the main thread. It replaces
		// any live data stream, so onLoadData must be called again afterwards to see updates.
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
		// Same login as onCreateSession; only the view callback differs, with the result going to
		// showRestoreSession.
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
		// Disposal comes first so no changeset listener is left on a closed Realm. The isClosed
		// check makes a second onStop harmless.
		if (!subscription.isDisposed()) subscription.dispose();
		if (!db.isClosed()) db.close();
	}
}
