/*
 * Single unit screen contract. It supplies the session, unit id, timeout, auto-refresh flag and a
 * command with its data. It receives the unit, the result of running the command, and requests to
 * open the map, reports, tracks or driver quality screens.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;

public interface UnitView extends View {

    String getSessionId();

    String getUnitId();

    int getTimeOut();

    boolean isAutoRefresh();

    String getCommand();

    String getCommandData();

    void showMap();

    void showReports();

    void showTracks();

    void showDriverQuality();

    void showData(Unit unit);

    void showExecCommand(CommandResult result);
}
