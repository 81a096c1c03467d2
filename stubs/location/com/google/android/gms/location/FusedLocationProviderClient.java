// Stand-in for Play services' fused location client (stubs/location, see README): fixes come
// from LocationManager's GPS provider.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private static final Map<LocationListener, android.location.LocationListener> REGISTERED = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        android.location.LocationListener platformListener = listener::onLocationChanged;
        synchronized (REGISTERED) {
            REGISTERED.put(listener, platformListener);
        }
        // Only the request's interval reaches the GPS provider; numUpdates is ignored, so updates
        // never stop on their own, unlike Play services, which stops after that many fixes.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, platformListener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (REGISTERED) {
            platformListener = REGISTERED.remove(listener);
        }
        if (platformListener != null) manager.removeUpdates(platformListener);
        return Tasks.forResult(null);
    }
}
