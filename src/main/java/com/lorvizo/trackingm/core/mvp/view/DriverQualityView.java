/*
 * Driver quality screen contract. A presenter reads the session id, a unit id and a from/to time
 * range from it, then pushes the Realm unit list and a DriverQualityResult back for display.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;

import io.realm.RealmResults;

public interface DriverQualityView extends View {

    String getSessionId();

    long getTimeFrom();

    long getTimeTo();

    String getUnitId();

    void showData(RealmResults<Unit> units);

    void showDriverQualityData(DriverQualityResult result);

}
