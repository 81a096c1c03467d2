// Stand-in for Play services' LocationSettingsResponse (stubs/location, see README).
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
