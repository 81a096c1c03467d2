/*
 * Fetches the server list from the model on an I/O thread and shows it on the main thread, with a
 * progress dialog around the request. It keeps no database, so onStop only cancels the pending
 * request.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.view.ServersView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServersPresenterImpl implements ServersPresenter {
	
	private static final Logger logger = LoggerFactory.getLogger(ServersPresenterImpl.class);
	
	private ServersView view;
	private Model model;
	private Disposable subscription = Disposables.empty();
	
	public ServersPresenterImpl(Context context, ServersView serversView) {
		view = serversView;
		model = new ModelImpl();
	}
	
	@Override
	public void onGetServers() {
		// Cancels an earlier fetch so only one result reaches the view.
		if (!subscription.isDisposed()) subscription.dispose();
		// Shown before subscribing. The error or completion callback hides it; the list callback
		// does not.
		view.showProgressDialog();
		subscription = model.getServers()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<Server>>() {
					@Override
					public void accept(List<Server> serverList) throws Exception {
						view.showData(serverList);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						logger.error(Log.getStackTraceString(throwable));
						view.hideProgressDialog();
						view.showError(throwable.getMessage());
					}
				}, new Action() {
					@Override
					public void run() throws Exception {
						view.hideProgressDialog();
					}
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
	}
}
