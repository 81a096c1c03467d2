/*
 * Declares the presenter calls for a unit screen: four button clicks, unit info and command
 * execution.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface UnitPresenter extends Presenter {
	void onMapButtonClick();
	
	void onTrackButtonClick();
	
	void onReportsButtonClick();
	
	void onDriverQualityButtonClick();
	
	void onGetUnitInfo();
	
	void onExecCommand();
}
