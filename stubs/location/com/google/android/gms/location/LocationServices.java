// Stand-in for Google Play services' location API (stubs/location, see README). Play services is
// part of the phone, not of this host; these classes serve the called members from
// android.location.LocationManager's GPS provider instead.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
