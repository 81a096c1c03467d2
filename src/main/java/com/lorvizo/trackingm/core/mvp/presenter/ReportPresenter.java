/*
 * Presenter contract for a report screen: load its data and run a report.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface ReportPresenter extends Presenter {

    void onLoadData();

    void onExecReport();
}
