// Stand-in for Play services' LocationSettingsStates (stubs/location, see README): what the GPS
// provider offers.
package com.google.android.gms.location;

public class LocationSettingsStates {

    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }
}
