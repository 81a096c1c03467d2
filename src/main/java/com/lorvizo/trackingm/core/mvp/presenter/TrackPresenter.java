/*
 * Presenter contract that adds a unit list request and a track message request.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface TrackPresenter extends Presenter {
	void onGetUnits();
	
	void onGetMessages();
}
