/*
 * Contract for a screen that creates a geo zone: it supplies coordinates, a distance in meters, a
 * zone name and a session id, and is told to show data.
 */
package com.lorvizo.trackingm.core.mvp.view;

public interface CreateGeoItemView extends View {

    double getLatitude();

    double getLongitude();

    int getDistanceInMeters();

    String getGeoZoneName();

    String getSessionId();

    void showData();

}
