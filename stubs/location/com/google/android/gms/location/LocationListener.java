// Stand-in for Play services' LocationListener (stubs/location, see README).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
