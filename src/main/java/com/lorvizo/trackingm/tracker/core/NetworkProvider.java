/*
 * Connects the app's local broadcasts to a ClientController link with the tracking server. onStart
 * builds the controller with a listener that turns server answers and session changes into
 * broadcasts flagged NETWORK_PROVIDER. It then listens on the package-name action and passes
 * POSITION_PROVIDER positions and STORAGE_PROVIDER batches to the controller. It also starts or
 * stops the controller as connectivity changes. onStop stops the controller and drops both
 * subscriptions, so it must follow onStart.
 */
package com.lorvizo.trackingm.tracker.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvizo.trackingm.tracker.core.model.Position;
import com.lorvizo.trackingm.tracker.core.network.ClientController;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Cancellable;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class NetworkProvider {

    /**
     * Messages are logged under MainService's logger name, not this class's.
     */
    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    /**
     * Created in onStart and null until then, so calling onStop first throws a
     * NullPointerException.
     */
    private ClientController controller;

    private Context context;
    private String address;
    private int port;
    private String id;
    /**
     * Passed unchanged to the ClientController constructor in onStart.
     */
    private Position position;

    /**
     * Both start as empty subscriptions, so onStop can check and unsubscribe them without null
     * checks.
     */
    private Subscription subscriptionBroadcastProvider = Subscriptions.empty();
    private Subscription subscriptionNetworkStatus = Subscriptions.empty();

    public NetworkProvider(Context context, String address, int port, String id, Position position) {
        this.context = context;
        this.address = address;
        this.port = port;
        this.id = id;
        this.position = position;
    }

    public void onStart() {
        // Each callback posts a local broadcast whose action is the package name and whose whole
        // flag set is MainService.NETWORK_PROVIDER, since setFlags replaces any flags. Receivers
        // compare getFlags() with ==, so any extra flag bit would stop a match.
        controller = new ClientController(context, new ClientController.OnEventListener() {

            @Override
            public void onOpenSession() {
                // NETWORK_PROVIDER marks server events. StorageProvider reads "packet" from these, so
                // session intents, which lack it, reach its switch with a null value.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER).putExtra("session", "opened"));
            }

            @Override
            public void onCloseSession() {
                // Same shape as the opened event; only the "session" value differs.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER).putExtra("session", "closed"));
            }

            @Override
            public void onAnswerPosition(Position position) {
                // "AD" answers one position; StorageProvider marks that position as sent and
                // prunes old records.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("packet", "AD")
                        .putExtra("position", position));
            }

            @Override
            public void onAnswerBBox(Position[] positions) {
                // "AB" answers a batch; StorageProvider marks each returned position as sent,
                // matching by time.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("packet", "AB")
                        .putExtra("positions", positions));
            }
        }, address, port, id, position);

        // The receiver is registered when this observable is subscribed and unregistered through
        // the cancellation when the subscription is dropped, so its lifetime follows
        // subscriptionBroadcastProvider. With BackpressureMode.NONE each intent is pushed on with
        // no buffering or dropping.
        subscriptionBroadcastProvider = Observable.fromEmitter(new Action1<Emitter<Intent>>() {
            @Override
            public void call(Emitter<Intent> intentEmitter) {
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        intentEmitter.onNext(intent);
                    }
                };
                intentEmitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
                    }
                });
                // LocalBroadcastManager delivers to this receiver on the main thread, so the
                // controller calls below run there.
                LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(context.getPackageName()));
            }
        }, Emitter.BackpressureMode.NONE)
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // Every broadcast on this action arrives here, including this class's own
                        // NETWORK_PROVIDER events, so the flag value selects the message.
                        if (intent.getFlags() == MainService.POSITION_PROVIDER) {
                            Position position = intent.getParcelableExtra("position");
                            // A POSITION_PROVIDER intent without a "position" extra is skipped
                            // rather than sent.
                            if (position != null) {
                                logger.debug("subscriptionBroadcastProvider => sendPosition: " + position.toString());
                                controller.sendPosition(position);
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // StorageProvider also sends STORAGE_PROVIDER counters only. Those intents
                        // have no "positions" extra, so positions is null here. A
                        // NullPointerException raised while sending is dropped so the receiver
                        // stays subscribed.
                        if (intent.getFlags() == MainService.STORAGE_PROVIDER) {
                            try {
                                // The cast relies on the sender having stored a Position[];
                                // StorageProvider builds it with batch.toArray, at most 20 entries
                                // per intent.
                                Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");
                                controller.sendBBox(positions);
                            } catch (NullPointerException ignored) {

                            }

                        }
                    }
                }).subscribe();

        // Connectivity is observed on an io thread but handled on the main thread, the same thread
        // as the broadcast handlers, so start and stop never run at the same time as sendPosition
        // or sendBBox.
        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Connectivity>() {
                    @Override
                    public void call(Connectivity connectivity) {
                        // Only DISCONNECTED and CONNECTED act; other states such as CONNECTING
                        // leave the controller as it is.
                        if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                            logger.error("NETWORK DISCONNECTED");
                            controller.stop();
                        } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            logger.error("NETWORK CONNECTED");
                            controller.start();
                        }
                    }
                });
    }

    public void onStop() {
        // After this, connectivity changes no longer restart the controller and broadcasts no
        // longer reach it.
        controller.stop();

        if (!subscriptionBroadcastProvider.isUnsubscribed()) subscriptionBroadcastProvider.unsubscribe();
        if (!subscriptionNetworkStatus.isUnsubscribed()) subscriptionNetworkStatus.unsubscribe();
    }
}
