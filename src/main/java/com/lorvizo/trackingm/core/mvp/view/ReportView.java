/*
 * Reports screen contract. A presenter reads the session, the unit or group id, a time range, the
 * report type, format and selected report or report group from it. It then pushes Realm lists for
 * picking, and finally the rendered report as a string.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

public interface ReportView extends View {

    String getSessionId();

    String getUnitId();

    String getGroupId();

    long getTimeFrom();

    long getTimeTo();

    int getReportType();

    Report getReport();

    String getReportFormat();

    ReportGroup getReportGroup();

    /**
     * Units are paired with reports and groups with report groups, so per-unit and per-group
     * reports each get their own list pair.
     */
    void showReportData(RealmResults<Unit> units, RealmResults<Report> reports);

    void showReportGroupData(RealmResults<Group> groups, RealmResults<ReportGroup> reportGroups);

    void showReport(String report);

}
