/*
 * Turns high-accuracy location updates into Position objects and broadcasts the ones worth
 * reporting inside the app through LocalBroadcastManager. onStart subscribes to updates requested
 * every 5 seconds and converts each Location. It drops fixes that repeat the last reported speed
 * and bearing within 300 seconds, stores each passing fix in currPosition and sends it as the
 * "position" extra. onStop unsubscribes, but currPosition is kept, so a later onStart compares
 * against the last fix of the earlier run.
 */
package com.lorvizo.trackingm.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvizo.trackingm.tracker.core.location_provider.ReactiveLocationProvider;
import com.lorvizo.trackingm.tracker.core.model.Position;
import com.google.android.gms.location.LocationRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class LocationProvider {
    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    /**
     * Update interval in milliseconds, passed to setInterval: 5000 means one update requested
     * about every 5 seconds.
     */
    private final int LOCATION_UPDATE_INTERVAL = 5000;

    private Context context;

    /**
     * Starts empty, so onStop can be called before onStart.
     */
    private Subscription subscriptionLocationProvider = Subscriptions.empty();
    /**
     * Last position that passed the filter, null until the first fix, which always passes; it is
     * read and written only inside the pipeline callbacks.
     */
    private Position currPosition;

    public LocationProvider(Context context) {
        this.context = context;
    }

    public void onStart() {

        LocationRequest request =
                LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(LOCATION_UPDATE_INTERVAL);

        subscriptionLocationProvider =
                new ReactiveLocationProvider(context)
                        .getUpdatedLocation(request)
                        .flatMap(
                                new Func1<Location, Observable<Position>>() {
                                    @Override
                                    public Observable<Position> call(Location location) {
                                        // Observable.just wraps one Position, so flatMap emits
                                        // exactly one Position for each Location, the same as a
                                        // map would.
                                        return Observable.just(Position.fromLocation(location));
                                    }
                                })
                        .doOnNext(
                                new Action1<Position>() {
                                    @Override
                                    public void call(Position position) {
                                        logger.debug("POSITION => " + position);
                                    }
                                })
                        .filter(
                                new Func1<Position, Boolean>() {
                                    @Override
                                    public Boolean call(Position position) {

                                        // Positions pass the filter below if there is no earlier
                                        // fix, or if speed or bearing differ at all, since they
                                        // are compared exactly with !=. Otherwise they pass only
                                        // if the time gap, integer-divided by 1000, is over 300.
                                        // Worked example: with the same speed and bearing, a gap
                                        // of 301000 gives 301 and passes, while 300999 gives 300
                                        // and is dropped.
                                        if (currPosition != null) {
                                            logger.debug("TIME OFFSET: " + (position.getTime() - currPosition.getTime()) / 1000);
                                        }

                                        // Pass on the first fix, any change in speed or bearing, or after more than 300 seconds
                                        return (currPosition == null) ||
                                                (position.getSpeed() != currPosition.getSpeed()) ||
                                                (position.getBearing() != currPosition.getBearing()) ||
                                                ((position.getTime() - currPosition.getTime()) / 1000 > 300);
                                    }
                                })
                        .doOnNext(
                                new Action1<Position>() {
                                    @Override
                                    public void call(Position position) {
                                        // Set only after the filter, so currPosition is the last
                                        // fix that was broadcast, not the last one received; the
                                        // 300 window counts from that broadcast.
                                        currPosition = position;
                                    }
                                })
                        .doOnNext(
                                new Action1<Position>() {
                                    @Override
                                    public void call(Position position) {
                                        // The intent action is the package name, so receivers must
                                        // register for that action. MainService.POSITION_PROVIDER
                                        // (2) goes into the intent's flags field to mark this
                                        // sender, and the Position travels as the "position"
                                        // extra.
                                        Intent i = new Intent(context.getPackageName()).setFlags(MainService.POSITION_PROVIDER).putExtra("position", position);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                    }
                                })
                        .subscribe();
    }

    public void onStop() {
        // The isUnsubscribed check lets onStop be called more than once.
        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }
    }
}
