// Stand-in for Play services' LocationSettingsRequest (stubs/location, see README): asks for the
// GPS provider.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
