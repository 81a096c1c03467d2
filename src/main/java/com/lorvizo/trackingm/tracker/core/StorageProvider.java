/*
 * Keeps a Realm store of positions and drives their sync with the server through local broadcasts
 * on the package-name action. onStart opens the default Realm and sets up three listeners.
 * NETWORK_PROVIDER answers mark stored positions as sent and prune old records. POSITION_PROVIDER
 * positions are saved when blackBox is set. Connectivity changes start or stop a once-a-minute
 * loop that broadcasts counters and batches of unsent positions as STORAGE_PROVIDER intents for
 * NetworkProvider to send. onStop stops all of it and closes the Realm, so it must follow onStart.
 */
package com.lorvizo.trackingm.tracker.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvizo.trackingm.tracker.core.model.Position;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Cancellable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class StorageProvider {

    /**
     * Messages are logged under MainService's logger name.
     */
    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    private Context context;

    //настройки
    private boolean blackBox;

    // Realm
    private Realm db;

    //status observable
    private Subscription subscriptionPositionsStorageProvider = Subscriptions.empty();      // синхронизация массива Position из БД
    /**
     * These start as empty subscriptions, like the sync loop's, so onStop can unsubscribe them
     * even if no sync loop was ever started.
     */
    private Subscription subscriptionBroadcastProvider = Subscriptions.empty();
    private Subscription subscriptionLocationProvider = Subscriptions.empty();                                               // местоположение
    private Subscription subscriptionNetworkStatus = Subscriptions.empty();                                                  // статус соединения

    /**
     * blackBox only decides whether incoming positions are saved; the sync loop runs whatever its
     * value, so records already stored are still sent.
     */
    public StorageProvider(Context context, boolean blackBox) {
        this.context = context;

        this.blackBox = blackBox;
    }

    public void onStart() {
        // A Realm instance may only be used on the thread that opened it. Every callback here that
        // touches db runs on the main thread (broadcast delivery and the sync interval), so
        // onStart is expected to run there too.
        db = Realm.getDefaultInstance();

        // БД и удаление записей
        subscriptionBroadcastProvider = Observable.fromEmitter((Emitter<Intent> emitter) -> {
            // Registered on subscribe and unregistered by the cancellation below when
            // subscriptionBroadcastProvider is dropped.
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            emitter.setCancellation(() -> LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver));

            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(context.getPackageName()));
        }, Emitter.BackpressureMode.NONE)
                .doOnNext(intent -> {
                    // Session intents of the network provider carry no "packet", so it is null and the
                    // switch throws. The catch below drops that case.
                    if (intent.getFlags() == MainService.NETWORK_PROVIDER) {
                        try {
                            String packet = intent.getStringExtra("packet");

                            logger.error("PACKET: " + packet);

                            switch (packet) {
                                case "AD":
                                    Position answered = intent.getParcelableExtra("position");

                                    // Marks the answered position as sent and stores it with
                                    // insert-or-update, then prunes old records in the same
                                    // transaction.
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // If the intent carries no position, this throws
                                            // inside the transaction. Realm cancels the
                                            // transaction before rethrowing, and the catch below
                                            // absorbs the exception.
                                            answered.setSend(true);

                                            realm.copyToRealmOrUpdate(answered);

                                            // Time is in milliseconds, as the fix's. Records older
                                            // than a day (86,400,000 ms) are deleted, sent or not.
                                            realm.where(Position.class).lessThan("time", System.currentTimeMillis() - 86400 * 1000L).findAll().deleteAllFromRealm();
                                        }
                                    });
                                    break;
                                case "AB":
                                    Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");
                                    // A missing array skips the whole batch, so no pruning happens
                                    // on that answer either.
                                    if (positions != null) {
                                        db.executeTransaction(realm -> {
                                            for (Position confirmed : positions) {
                                                // Acknowledged entries are matched by time only; one
                                                // that is no longer stored is skipped.
                                                Position stored = realm.where(Position.class).equalTo("time", confirmed.getTime()).findFirst();
                                                if (stored == null) continue;

                                                stored.setSend(true);

                                                realm.copyToRealmOrUpdate(stored);
                                            }

                                            // Pruning runs once after the whole batch and inside
                                            // the same transaction, so the marks and the deletions
                                            // commit together.
                                            realm.where(Position.class).lessThan("time", System.currentTimeMillis() - 86400 * 1000L).findAll().deleteAllFromRealm();

                                        });
                                    }
                                    break;
                            }
                        } catch (NullPointerException ignored) {

                        }
                    }
                })
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.BROADCAST_PROVIDER;
                    }
                })
                .subscribe();

        // сохранение местоположения в БД в зависимоти от настройки ВЧ
        subscriptionLocationProvider = Observable.fromEmitter(new Action1<Emitter<Intent>>() {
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
                // Each subscription in this class registers its own receiver, so every broadcast
                // on the action is delivered once to each pipeline.
                LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(context.getPackageName()));
            }
        }, Emitter.BackpressureMode.NONE)
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.POSITION_PROVIDER;
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // With blackBox off, positions are dropped here and never stored, so the
                        // sync loop has nothing new to send.
                        if (blackBox) {
                            Position position = intent.getParcelableExtra("position");
                            if (position != null) {
                                db.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // The record goes in with whatever isSend the incoming
                                        // position carries; the sync loop only picks up records
                                        // where it is false.
                                        realm.copyToRealmOrUpdate(position);
                                    }
                                });
                            }
                        }
                    }
                })
                .subscribe();

        // статус подключения
        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Connectivity>() {
                    @Override
                    public void call(Connectivity connectivity) {
                        // DISCONNECTED stops the sync loop and CONNECTED restarts it; other states
                        // are ignored, as in NetworkProvider.
                        if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                            logger.error("NETWORK DISCONNECTED");
                            onStopSyncBlackBox();
                        } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            logger.error("NETWORK CONNECTED");
                            onStartSyncBlackBox();
                        }
                    }
                });
    }

    private void onStartSyncBlackBox() {
        // Any running loop is dropped first, so repeated CONNECTED events restart the loop rather
        // than stacking a second one.
        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) subscriptionPositionsStorageProvider.unsubscribe();

        // The interval runs on the main thread, where db was opened. An initial delay of 0 means
        // the first load happens as soon as the network connects, then once a minute.
        subscriptionPositionsStorageProvider = Observable.interval(0, 1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                .map(new Func1<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> call(Long aLong) {
                        logger.debug("LOAD POSITIONS");
                        return db.where(Position.class).equalTo("isSend", false).findAll();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // After logging, the error reaches retry below, which resubscribes to the
                        // interval, so the loop restarts with an immediate tick instead of ending.
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Action1<RealmResults<Position>>() {
                    // This runs before the size filter, so the counters go out on every tick even
                    // when nothing is unsent. bboxCount counts unsent records and sendCount counts
                    // sent ones, each from a fresh query.
                    @Override
                    public void call(RealmResults<Position> positions) {
                        // Counters only. NetworkProvider also receives it and finds no
                        // "positions".
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER)
                                .putExtra("bboxCount", db.where(Position.class).equalTo("isSend", false).count())
                                .putExtra("sendCount", db.where(Position.class).equalTo("isSend", true).count())
                        );
                    }
                })
                .filter(new Func1<RealmResults<Position>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<Position> positions) {
                        // Ticks with no unsent records stop here, so no empty batch is ever
                        // broadcast.
                        return positions.size() > 0;
                    }
                })
                .doOnNext(new Action1<RealmResults<Position>>() {
                    @Override
                    public void call(RealmResults<Position> positions) {
                        // Records stay unsent until an "AB" answer marks them, so a batch with no
                        // answer is sent again on the next tick.
                        logger.debug("REALM RESULT POSITIONS SIZE => " + positions.size());

                        // Splits the unsent records into batches of at most 20. A batch is sent
                        // when the 21st record arrives, and that record starts the next batch.
                        // Example: 45 records give broadcasts of 20, 20 and 5; 40 records give 20
                        // and 20, the second sent after the loop.
                        List<Position> batch = new ArrayList<>();
                        for (Position p : positions) {
                            if (batch.size() < 20) {
                                batch.add(p);
                            } else {
                                Intent intent = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER)
                                        .putExtra("positions", batch.toArray(new Position[batch.size()]));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                batch.clear();
                                batch.add(p);
                            }
                        }

                        // This last batch always holds at least one record, since the filter above
                        // passes only non-empty results.
                        Intent intent = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER)
                                .putExtra("positions", batch.toArray(new Position[batch.size()]));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }).subscribe();
    }

    private void onStopSyncBlackBox() {
        // Only the sync loop stops; the listeners keep running, so new positions are still saved
        // while offline.
        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) subscriptionPositionsStorageProvider.unsubscribe();
    }

    public void onStop() {
        onStopSyncBlackBox();

        if (!subscriptionBroadcastProvider.isUnsubscribed()) subscriptionBroadcastProvider.unsubscribe();
        if (!subscriptionLocationProvider.isUnsubscribed()) subscriptionLocationProvider.unsubscribe();
        if (!subscriptionNetworkStatus.isUnsubscribed()) subscriptionNetworkStatus.unsubscribe();

        try {
            // Closing comes last, after every subscription that uses db has been dropped; any
            // exception from close is ignored.
            db.close();
        } catch (Exception ignored) {

        }
    }

}
