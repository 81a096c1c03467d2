// Stand-in for Play services' LocationSettingsResponse (stubs/location, see README).
package com.google.android.gms.location;

public class LocationSettingsResponse {

    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
