package com.lorvizo.trackingm.tracker.core.location_provider;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import rx.Emitter;
import rx.Observable;

/**
 * Wraps Play services location tasks as RxJava 1 Observables; none buffer for slow subscribers
 * (BackpressureMode.NONE).
 */
public class ReactiveLocationProvider {

    private Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    public Observable<Location> getLastKnownLocation() {
        // Emits the cached fix, which Play services may deliver as null, then completes; no new
        // fix is requested.
        return Observable.fromEmitter((emitter) -> LocationServices.getFusedLocationProviderClient(context)
                .getLastLocation()
                .addOnSuccessListener(emitter::onNext)
                .addOnFailureListener(emitter::onError)
                .addOnCompleteListener((listener) -> {
                    if (listener.isComplete()) {
                        emitter.onCompleted();
                    }
                }), Emitter.BackpressureMode.NONE);
    }

    /**
     * Every subscription registers its own listener, with callbacks on the main looper;
     * unsubscribing removes it.
     */
    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        Observable<Location> observable = Observable.fromEmitter((emitter) -> {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            LocationListener locationListener = emitter::onNext;
            client.requestLocationUpdates(request, locationListener, Looper.getMainLooper());
            emitter.setCancellation(() -> client.removeLocationUpdates(locationListener));
        }, Emitter.BackpressureMode.NONE);
        // Integer.MAX_VALUE is the "unlimited" value, so only a finite count ends the stream; e.g.
        // 1 gives one fix, then completion and listener removal.
        int numUpdates = request.getNumUpdates();
        if (numUpdates > 0 && numUpdates != Integer.MAX_VALUE) {
            observable = observable.take(numUpdates);
        }
        return observable;
    }

    /**
     * Unmet settings arrive through onError.
     */
    public Observable<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest settingsRequest) {
        return Observable.fromEmitter(emitter -> LocationServices.getSettingsClient(context)
                        .checkLocationSettings(settingsRequest)
                        .addOnSuccessListener(emitter::onNext)
                        .addOnFailureListener(emitter::onError)
                        .addOnCompleteListener(listener -> {
                            emitter.onCompleted();
                        })
                , Emitter.BackpressureMode.NONE);
    }

}
