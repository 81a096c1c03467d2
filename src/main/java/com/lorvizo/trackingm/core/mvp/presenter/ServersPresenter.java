/*
 * Presenter contract that adds a request for the server list.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface ServersPresenter extends Presenter {
	void onGetServers();
}
