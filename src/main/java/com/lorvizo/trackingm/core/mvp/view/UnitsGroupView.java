/*
 * Unit group screen contract: it supplies the session, the selected unit ids, a timeout, a filter,
 * a group and an auto-refresh flag, then receives Realm results of units.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

import java.util.Set;

public interface UnitsGroupView extends View {

    @Override
    String getServerDns();

    @Override
    String getServerType();

    String getSessionId();

    Set<String> getUnitsIds();

    int getTimeOut();

    String getFilter();

    Group getGroup();

    boolean isAutoRefresh();

    void showData(RealmResults<Unit> units);

}
