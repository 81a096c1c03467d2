/*
 * Track screen contract: it supplies the session, a unit id and a time range, then receives the
 * Realm unit list and the messages that make up the track.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

import java.util.List;

public interface TrackView extends View {

    String getSessionId();

    String getUnitId();

    long getTimeFrom();

    long getTimeTo();

    void showData(RealmResults<Unit> units);

    void showTrackData(List<Message> messages);

}
