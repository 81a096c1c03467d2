/*
 * Foreground service that runs the tracker. It reads connection settings from the start intent,
 * then creates and starts a StorageProvider and a LocationProvider. Once a last known location is
 * emitted, it also starts a NetworkProvider seeded with that position. Each onStartCommand stops
 * the providers of the previous start before building new ones, and onDestroy stops them all. The
 * service can't be bound and asks to be restarted with its last intent.
 */
package com.lorvizo.trackingm.tracker.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorvizo.trackingm.tracker.core.location_provider.ReactiveLocationProvider;
import com.lorvizo.trackingm.tracker.core.model.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class MainService extends Service {
    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    /**
     * Id of the foreground notification passed to startForeground.
     */
    public static final int NOTIFY_ID = 777;

    /**
     * Channel id used both by initChannel and by the notification builder; the two must match for
     * the notification to appear on Android 8 and later.
     */
    private static final String KEY_NOTIFICATION_CHANNEL_ID_TRACKER = "tracker";

    /**
     * The provider constants are distinct single bits (1, 2, 4, 8), so they can be combined with
     * bitwise OR; LocationProvider puts POSITION_PROVIDER into its broadcast intent's flags.
     */
    public static final int BROADCAST_PROVIDER = 1;
    public static final int POSITION_PROVIDER = 2;
    public static final int STORAGE_PROVIDER = 4;
    public static final int NETWORK_PROVIDER = 8;

    /**
     * Subscription to the last known location; its callback creates networkProvider, so it is
     * unsubscribed before each new start and on destroy.
     */
    private Subscription subscriptionLocationProvider = Subscriptions.empty();

    private LocationProvider locationProvider;
    private StorageProvider storageProvider;
    private NetworkProvider networkProvider;

    /**
     * Settings taken from the latest start intent; they are read again only when the last known
     * location arrives and the NetworkProvider is built.
     */
    private String id;
    private String address;
    private int port;
    private boolean blackBox;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can't be bound and runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("Test", "Service: onCreate");

        // Notification channels exist only from API 26 (O); on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)
                            getApplicationContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
            initChannel(getApplicationContext(), notificationManager);
        }

        // Runs once per service instance, before any onStartCommand, so the service is in the
        // foreground before the providers start.
        startForeground(
                NOTIFY_ID,
                new NotificationCompat.Builder(this, KEY_NOTIFICATION_CHANNEL_ID_TRACKER)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_stat)
                        .build());
    }

    private void initChannel(Context context, NotificationManager notificationManager) {
        String channelId = KEY_NOTIFICATION_CHANNEL_ID_TRACKER;
        String channelName =
                context.getString(R.string.notification_channel_tracker_name);
        String channelDescription =
                context.getString(R.string.notification_channel_tracker_description);
        // Creating a channel whose id already exists does not change its importance; only name and
        // description are updated.
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel =
                new NotificationChannel(channelId, channelName, channelImportance);
        channel.setDescription(channelDescription);
        channel.enableVibration(true);

        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Test", "Service: onStartCommand");

        // The system restarts the service with its last intent (START_REDELIVER_INTENT below), so
        // the intent is not null here; the exception of a missing one is logged.
        try {
            // A missing "uid" or "host" extra gives null, a missing port gives 21001, and a
            // missing "bbox" gives false.
            id = intent.getStringExtra("uid");
            address = intent.getStringExtra("host");
            port = intent.getIntExtra("port", 21001);
            blackBox = intent.getBooleanExtra("bbox", false);

            logger.debug("onStartCommand: id = " + id + " address = " + address + " port = " + port);
        } catch (Exception e) {
            // If reading fails, the fields keep their previous values (null, 0 and false on the
            // first start), and the providers are still rebuilt below.
            logger.error(Log.getStackTraceString(e));
        }

        // A new start command replaces the providers of the last one, stopped first.
        if (!subscriptionLocationProvider.isUnsubscribed()) subscriptionLocationProvider.unsubscribe();
        if (networkProvider != null) networkProvider.onStop();
        if (locationProvider != null) locationProvider.onStop();
        if (storageProvider != null) storageProvider.onStop();

        // Storage starts first and location second, while the network provider starts only later,
        // from the last-location callback.
        storageProvider = new StorageProvider(this, blackBox);
        storageProvider.onStart();

        locationProvider = new LocationProvider(this);
        locationProvider.onStart();

        // A NetworkProvider is created only when getLastKnownLocation emits. If it emits nothing,
        // this start runs without one.
        subscriptionLocationProvider =
                new ReactiveLocationProvider(this)
                        .getLastKnownLocation()
                        .flatMap(
                                new Func1<Location, Observable<Position>>() {
                                    @Override
                                    public Observable<Position> call(Location location) {
                                        return Observable.just(Position.fromLocation(location));
                                    }
                                })
                        .subscribe(
                                new Action1<Position>() {
                                    @Override
                                    public void call(Position position) {
                                        // Logged at error level, though it is not an error.
                                        logger.error("LAST POSITION: " + position);

                                        // Built from the fields read above.
                                        networkProvider = new NetworkProvider(MainService.this, address, port, id, position);
                                        networkProvider.onStart();
                                    }
                                });

        // Asks the system to recreate the service after it is killed, with its last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        // Stops the subscription first, so no NetworkProvider can be created during shutdown, then
        // stops network, location and storage in the same order as onStartCommand.
        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }

        if (networkProvider != null)
            networkProvider.onStop();

        if (locationProvider != null)
            locationProvider.onStop();

        if (storageProvider != null)
            storageProvider.onStop();

        // The service's own cleanup is done before the framework's onDestroy runs.
        super.onDestroy();

        Log.i("Test", "Service: onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task only logs here; this method does not stop the service or its
        // providers.
        Log.i("Test", "Service: onTaskRemoved");
    }
}
