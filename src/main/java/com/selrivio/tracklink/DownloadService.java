/*
 * Downloads a report from the server in the background, saves it to the public Downloads folder
 * and reports progress through toasts and notifications. Each intent carries the report parameters
 * as extras. onHandleIntent copies them, with the stored credentials, into fields.
 * startLoadingRetrofit then builds an RxJava chain that requests the report, turns network, HTTP
 * and short-body failures into LoadException codes, logs in again when the session has expired,
 * and streams the body to a file through Saver. The fields are shared by every stage of that
 * chain, including the session id that a re-login replaces; a failure ends in a red notification
 * with the error text, and success in one that opens the saved file.
 */
package com.selrivio.tracklink;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecReportParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginParams;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.trackingm.engine.MainPrefs;
import com.selrivio.traklink.MainApp;
import com.selrivio.traklink.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import rx.functions.Func0;

/**
 * Runs as an IntentService, so onHandleIntent is called on a single worker thread and queued
 * intents are handled one after another; the instance fields therefore describe only the intent
 * currently being handled.
 */
public class DownloadService extends IntentService {

    final static private Logger logger = LoggerFactory.getLogger(DownloadService.class);

    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it from the
     * worker thread run on the main looper; showMessage depends on this for its toasts.
     */
    Handler mHandler;
    /**
     * Extra keys a caller sets on the starting intent; onHandleIntent reads every one of them.
     */
    public static String KEY_ID = "id";
    public static String KEY_NAME = "name";
    public static String KEY_FORMAT = "format";
    public static String KEY_IS_UNIT = "isUnit";
    public static String KEY_FROM = "from";
    public static String KEY_TO = "to";
    public static String KEY_TEMPLATE_ID = "t_id";
    public static String KEY_RESOURCE_ID = "res_id";

    Intent mIntent;
    /**
     * Report parameters copied from the current intent; the deferred requests in getReport and
     * getReportsGroup read them only when subscribed.
     */
    String mId, mName;
    long mFrom, mTo;
    boolean isForUnit;
    String mTemplateId;
    String mResourceId;
    String mFormat;

    /**
     * Credentials and server address from MainPrefs, needed by login when the session has to be
     * restored.
     */
    String mLogin;
    String mPass;
    String mServerType;
    String mDns;
    /**
     * Session id sent with each report request; RestoreSessionErrorTransformer overwrites it after
     * a re-login, and the deferred request reads the new value when it is resubscribed.
     */
    String mSessionId;

    /**
     * The name is passed to IntentService, which uses it for its worker thread; the no-argument
     * form below is the one the platform calls when it creates the service.
     */
    public DownloadService(String name) {
        super(name);
    }

    public DownloadService() {
        super("DownloadReport");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mIntent = intent;
        mId = intent.getStringExtra(KEY_ID);
        mName = intent.getStringExtra(KEY_NAME);
        mTemplateId = intent.getStringExtra(KEY_TEMPLATE_ID);
        mResourceId = intent.getStringExtra(KEY_RESOURCE_ID);
        // A missing from or to extra defaults to 0.
        mFrom = intent.getLongExtra(KEY_FROM, 0);
        mTo = intent.getLongExtra(KEY_TO, 0);
        // An absent isUnit extra means a single-unit report, which startLoadingRetrofit fetches
        // through getReport.
        isForUnit = intent.getBooleanExtra(KEY_IS_UNIT, true);
        mFormat = intent.getStringExtra(KEY_FORMAT);


        // Credentials and session are reread from MainPrefs for every intent, so a session id
        // saved by an earlier re-login is used here.
        mLogin = MainPrefs.INSTANCE.getLogin();
        mPass = MainPrefs.INSTANCE.getPassword();
        mDns = MainPrefs.INSTANCE.getServerDns();
        mServerType = MainPrefs.INSTANCE.getServerType();
        mSessionId = MainPrefs.INSTANCE.getSessionId();

        // A missing name falls back to a string resource, so every notification has a title.
        mName = mName != null ? mName : getString(R.string.report_default_name);
        logger.debug("intent received: " + mId + "; " + mTemplateId + "; " + mFrom + "; " + mTo);

        // Returns only after the download has finished or failed, because the chain ends in
        // blockingSubscribe.
        startLoadingRetrofit();
    }

    private void startLoadingRetrofit() {
        // used both as the notification id and in the report file name
        final int ts = (int) System.currentTimeMillis();

        // The path is Downloads/report_<ts>.<format>, for example report_12345.pdf for format pdf;
        // the int cast keeps only the low 32 bits of the time, so ts may be negative, which still
        // works as an identifier.
        final String reportPath = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())
                .append("/report_").append(ts).append(".").append(mFormat).toString();

        showMessage(R.string.report_start_loading);

        showStartLoadingNotification(ts);

        Observable<Response<ResponseBody>> observable;
        // isUnit selects the single-unit endpoint; false sends the same parameters to the group
        // endpoint.
        if (isForUnit) {
            observable = getReport();
        } else {
            observable = getReportsGroup();
        }

        // The order of the transformers matters: connection errors and HTTP statuses are mapped
        // first, short error bodies second, and the session-restoring retry last, so the retry
        // sees the LoadException codes the first two produce. The throttleFirst below passes at
        // most one percent value per 700 ms window, so the notification is redrawn about that
        // often rather than once per 1024-byte chunk.
        observable.compose(new ConnectionErrorTransformer<>())
                .compose(new ResponseErrorTransformer())
                .compose(new RestoreSessionErrorTransformer())
                .flatMap(new Function<Response<ResponseBody>, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(Response<ResponseBody> response) throws Exception {
                        InputStream is = response.body().byteStream();
                        // The declared length is -1 when the server sends none, which Saver turns
                        // into a progress of 0.
                        long length = response.body().contentLength();
                        return Observable.create(new Saver(reportPath, is, length));
                    }
                })
                .throttleFirst(700, TimeUnit.MILLISECONDS)
                // blocks the worker thread until the report is saved, so the next intent waits
                .blockingSubscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer percent) throws Exception {
                        logger.debug(percent + "%; id:" + mId);
                        // Each update reuses the id ts, replacing the previous notification for
                        // this download.
                        showLoadingNotification(ts, percent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logger.error(error.getMessage() + " id:" + mId);
                        String errorStr;
                        // Only a LoadException carries a code that errorMessage can turn into a
                        // localized string; any other error shows its own message.
                        if (error instanceof LoadException) {
                            errorStr = errorMessage(((LoadException) error).getErrorCode(), error.getMessage());
                        } else {
                            errorStr = error.getMessage();
                        }
                        showMessage(errorStr);
                        showErrorLoadingNotification(ts, errorStr);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        logger.debug("completed" + mId);
                        showMessage(R.string.report_completed);

                        // The authority must match a FileProvider declared for the app; the
                        // content uri lets the viewer read the file without access to the storage
                        // path.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.selrivio.traklink.provider",
                                new File(reportPath));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // getMimeTypeFromExtension returns null for an extension it does not know,
                        // which leaves the intent without a type.
                        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFormat));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Grants the activity that opens the intent read access to the content
                        // uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        showCompleteLoadingNotification(ts, intent);
                    }
                });

    }

    private void showMessage(int res) {
        showMessage(getString(res));
    }

    /**
     * The toast is posted through mHandler because this method is called on the IntentService
     * worker thread, and a toast needs a thread with a looper.
     */
    private void showMessage(final String m) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Indeterminate bar while the request is still connecting; every notification for one download
     * uses the id ts, so each later one replaces this one.
     */
    private void showStartLoadingNotification(int ts) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_REPORT())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_connecting))
                .setProgress(100, 0, true)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ts, notification);
    }

    /**
     * Determinate bar from 0 to 100 showing the current percent.
     */
    private void showLoadingNotification(int ts, int progress) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_REPORT())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_progress))
                .setProgress(100, progress, false)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ts, notification);
    }

    /**
     * A maximum of 0 removes the progress bar; the red tint and auto-cancel mark the download as
     * finished with an error.
     */
    private void showErrorLoadingNotification(int ts, String errorMsg) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_REPORT())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(mName)
                .setContentText(errorMsg)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.red))
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ts, notification);
    }

    private void showCompleteLoadingNotification(int ts, Intent intent) {
        int flag;
        // FLAG_IMMUTABLE exists from API 23; older versions pass no flags.
        if (Build.VERSION.SDK_INT >= 23) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = 0;
        }
        // Tapping the notification starts the viewer intent built when the download completed.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, flag);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), MainApp.Companion.getKEY_NOTIFICATION_CHANNEL_ID_REPORT())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? NotificationCompat.CATEGORY_PROGRESS : null)
                .setContentTitle(mName)
                .setContentText(getString(R.string.report_downloaded))
                .setProgress(0, 0, false)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ts, notification);
    }


    /**
     * Sends the credentials with the device language and the zone's raw offset in seconds, without
     * daylight saving, unlike getOffset; a raw offset of 7200000 ms is sent as 7200. A reply
     * containing an error key fails the stream with its data_error text, otherwise Gson maps the
     * whole object to Session.
     */
    public Observable<Session> login(final String dns, final String serverType, final String login, final String pass) {
        return ApiModule.getInstance().getApi().login(dns, serverType, Locale.getDefault().getLanguage(), new QueryLoginParams(login, pass, Calendar.getInstance().getTimeZone().getRawOffset() / 1000L))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, ObservableSource<Session>>() {
                    @Override
                    public ObservableSource<Session> apply(JsonObject json) throws Exception {
                        if (json.get("error") != null) {
                            throw new RuntimeException(json.get("data_error").getAsString());
                        }
                        Session session = ApiModule.getInstance().getGson().fromJson(json, Session.class);
                        return Observable.just(session);
                    }
                });
    }

    public Observable<Response<ResponseBody>> getReport() {
        // defer builds the parameters and the call on each subscription, so a resubscription from
        // the retry operators reads the current mSessionId, not the one present when the chain was
        // built. The request runs on the io scheduler and its result is delivered on the
        // computation scheduler, where Saver then copies the body.
        return Observable.defer(new Func0<ObservableSource<Response<ResponseBody>>>() {
            @Override
            public Observable<Response<ResponseBody>> call() {
                QueryExecReportParams params = new QueryExecReportParams(mId, mFrom, mTo, mTemplateId, mResourceId, mFormat, Locale.getDefault().getLanguage(), getOffset());
                return ApiModule.getInstance().getApi().execReport(mDns, mServerType, mSessionId, params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }

    public Observable<Response<ResponseBody>> getReportsGroup() {
        // Same as getReport, but against the group endpoint.
        return Observable.defer(new Func0<Observable<Response<ResponseBody>>>() {
            @Override
            public Observable<Response<ResponseBody>> call() {
                QueryExecReportParams params = new QueryExecReportParams(mId, mFrom, mTo, mTemplateId, mResourceId, mFormat, Locale.getDefault().getLanguage(), getOffset());
                return ApiModule.getInstance().getApi().execReportGroup(mDns, mServerType, mSessionId, params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
    }

    /**
     * Current zone offset from UTC in seconds, including the daylight-saving shift when it is in
     * effect right now; a raw offset of 7200000 ms with a 3600000 ms saving gives (7200000 +
     * 3600000) / 1000 = 10800 in summer and 7200 otherwise.
     */
    public Long getOffset() {
        GregorianCalendar zoneCal = new GregorianCalendar();
        TimeZone tz = zoneCal.getTimeZone();
        if (tz.inDaylightTime(new Date())) {
            return (tz.getRawOffset() + tz.getDSTSavings()) / 1000L;
        } else {
            return tz.getRawOffset() / 1000L;
        }
    }

    /**
     * Copies the response stream to reportPath in 1024-byte chunks, emitting the percent read
     * after each chunk and completing once the file is written; it runs when the flatMap in
     * startLoadingRetrofit subscribes to it.
     */
    class Saver implements ObservableOnSubscribe<Integer> {

        String reportPath;
        InputStream is;
        long length;

        public Saver(String reportPath, InputStream is, long length) {
            this.reportPath = reportPath;
            this.is = is;
            this.length = length;
        }

        @Override
        public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
            OutputStream output = null;
            InputStream input = null;

            try {
                // the body's stream first, so that it is closed below if the file cannot be opened
                input = new BufferedInputStream(is);
                output = new BufferedOutputStream(new FileOutputStream(reportPath));

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                int percent;

                // read returns -1 at the end of the stream and may fill fewer than 1024 bytes, so
                // only count bytes are written and added to total.
                while ((count = input.read(data, 0, 1024)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // total * 100 is computed as a long, so large files do not overflow. For
                    // example, 51200 bytes of 102400 gives 50.
                    // An unknown length (-1) shows 0.
                    percent = length > 0 ? (int) (total * 100 / length) : 0;
                    emitter.onNext(percent);
                }

                // a tiny body is an error message from the server rather than a report
                if (total <= 51) {
                    // An empty body becomes code 700, which errorMessage shows as
                    // report_error_empty; otherwise the trimmed buffer contents become the error
                    // text shown to the user.
                    if (total == 0) throw new LoadException(700, "Empty report");
                    String error = new String(data, "UTF-8").trim();
                    throw new RuntimeException(error);
                }

                // The flush writes every buffered byte to the file before completion offers it to
                // a viewer.
                output.flush();
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Completion reaches the Action in startLoadingRetrofit, which shows the finished
                // notification.
                emitter.onComplete();

            } catch (IOException e) {
                // I/O failures, such as a file that cannot be created, reach the error consumer
                // wrapped in a RuntimeException with no code, so the message shown is the cause's
                // toString.
                throw new RuntimeException(e);
            } finally {
                // Close errors are only printed, so they cannot replace an exception already being
                // thrown.
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * retryWhen receives each error. For code 4 it logs in, and the emitted Session makes
     * retryWhen resubscribe upstream, which through defer repeats the request with the new session
     * id. Any other error goes back through Observable.error, which ends the retryWhen stage. The
     * trailing retry(2) then resubscribes the whole chain on any error up to two more times, so a
     * timeout, for example, is tried three times in all before the error consumer sees it.
     */
    public class RestoreSessionErrorTransformer implements ObservableTransformer<Response<ResponseBody>, Response<ResponseBody>> {

        @Override
        public ObservableSource<Response<ResponseBody>> apply(Observable<Response<ResponseBody>> upstream) {
            return upstream.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
                    return observable.switchMap(new Function<Throwable, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Throwable err) throws Exception {
                            // error code 4: log in again and retry with the new session id
                            if (err instanceof LoadException && ((LoadException) err).getErrorCode() == 4) {
                                return login(mDns, mServerType, mLogin, mPass)
                                        .subscribeOn(Schedulers.io())
                                        .doOnNext(new Consumer<Session>() {
                                            @Override
                                            public void accept(Session session) throws Exception {
                                                // Saved to prefs so later intents start with the new
                                                // session, and to the field so the retried request
                                                // sends it.
                                                MainPrefs.INSTANCE.setSessionId(session.getSid());
                                                mSessionId = session.getSid();
                                            }
                                        });
                            } else {
                                return Observable.error(err);
                            }
                        }
                    });
                }
            })
                    .retry(2);
        }
    }

    /**
     * Carries a numeric code with the message. Codes come from HTTP statuses, from the server's
     * error field, or are fixed in this class: 700 for an empty body, 800 and 801 for connection
     * failures, 805 for a reply that is not JSON.
     */
    public class LoadException extends RuntimeException {
        /**
         * Stays -1 with the message-only constructor; errorMessage has no case for -1, so the
         * message itself is shown.
         */
        protected int errorCode = -1;

        public LoadException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public LoadException(String message) {
            super(message);
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Turns failures of the request itself into coded LoadExceptions, and an unsuccessful HTTP
     * status into one as well, so later stages see only successful responses or coded errors.
     */
    public class ConnectionErrorTransformer<T extends Response> implements ObservableTransformer<T, T> {

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream
                    .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
                        @Override
                        public ObservableSource<? extends T> apply(Throwable throwable) throws Exception {
                            if (throwable instanceof UnknownHostException) {
                                logger.error("error: connection");
                                throw new LoadException(800, "Connection fail. Check internet.");
                            } else if (throwable instanceof SocketTimeoutException) {
                                logger.error("error: timeout");
                                throw new LoadException(801, "Timeout error. Connection fail. Check internet.");
                            } else if (throwable instanceof SocketException) {
                                logger.error("error: connection failed");
                                throw new LoadException(800, "Connection fail. Check internet.");
                            } else if (throwable instanceof MalformedJsonException) {
                                logger.error("error: not json in response");
                                throw new LoadException(805, "Not json in response.");
                            } else {
                                // Any other error is wrapped with no code, so the error consumer
                                // shows the wrapped exception's text.
                                throw new RuntimeException(throwable);
                            }
                        }
                    })
                    .map(new Function<T, T>() {
                        @Override
                        public T apply(T response) throws Exception {
                            if (!response.isSuccessful()) {
                                logger.error("error code:" + response.code());
                                logger.error("error:" + response.errorBody());
                                int errorCode;
                                // For example, 401 becomes code 2, shown as network_error_login; a
                                // status not listed, such as 500, becomes 13 and shows
                                // network_error_unknown.
                                switch (response.code()) {
                                    case 401:
                                        errorCode = 2;
                                        break;
                                    case 403:
                                        errorCode = 5;
                                        break;
                                    case 400:
                                    case 404:
                                    case 405:
                                        errorCode = 1;
                                        break;
                                    default:
                                        errorCode = 13;
                                        break;
                                }
                                String errorMsg;
                                try {
                                    // The error body text becomes the exception message, which the
                                    // error consumer logs; every code chosen above has its own
                                    // string in errorMessage.
                                    errorMsg = response.errorBody().string();
                                } catch (IOException e) {
                                    errorMsg = "unknown error";
                                }
                                throw new LoadException(errorCode, errorMsg);
                            }
                            return response;
                        }
                    });
        }
    }

    /**
     * Treats a body whose declared length is 0 to 51 bytes as a possible server error reply; a
     * length of -1, meaning unknown, skips the check and leaves short bodies to Saver.
     */
    public class ResponseErrorTransformer implements ObservableTransformer<Response<ResponseBody>, Response<ResponseBody>> {

        @Override
        public ObservableSource<Response<ResponseBody>> apply(Observable<Response<ResponseBody>> upstream) {
            return upstream
                    .doOnNext(new Consumer<Response<ResponseBody>>() {
                        @Override
                        public void accept(Response<ResponseBody> response) throws Exception {
                            long length = response.body().contentLength();
                            if (length >= 0 && length <= 51) {
                                if (length == 0) throw new LoadException(700, "Empty response");

                                try {
                                    byte[] data = response.body().bytes();
                                    String jsonStr = new String(data, "UTF-8").trim();

                                    JsonParser parser = new JsonParser();
                                    JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();
                                    // An object with an error key becomes a LoadException with
                                    // that code; a reply whose error field is 4 yields code 4,
                                    // which RestoreSessionErrorTransformer handles by logging in
                                    // again.
                                    if (jsonObject.has("error")) {
                                        logger.error("error:" + jsonObject.get("data_error"));
                                        throw new LoadException(jsonObject.get("error").getAsInt(), jsonObject.get("data_error").getAsString());
                                    }
                                } catch (LoadException e) {
                                    throw e;
                                } catch (Exception e) {
                                    throw new LoadException(1, "Unknown server response");
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Picks a localized string for a known code and otherwise returns msg; code 800 gives
     * network_error_internet_connection, while a server code of 12 shows the server's own text.
     */
    private String errorMessage(int errorCode, String msg) {
        int errorRes;
        switch (errorCode) {
            case 1:
            case 13:
                errorRes = R.string.network_error_unknown;
                break;
            case 2:
                errorRes = R.string.network_error_login;
                break;
            case 3:
                errorRes = R.string.network_error_password;
                break;
            case 4:
                errorRes = R.string.network_error_login_already_exist;
                break;
            case 5:
                errorRes = R.string.network_error_permission;
                break;
            case 6:
                errorRes = R.string.network_error_unit_already_exist;
                break;
            case 7:
                errorRes = R.string.network_error_group_not_exist;
                break;
            case 8:
                errorRes = R.string.network_error_no_params;
                break;
            case 9:
                errorRes = R.string.network_error_unit_not_exist;
                break;
            case 10:
                errorRes = R.string.network_error_zone_not_exist;
                break;
            case 700:
                errorRes = R.string.report_error_empty;
                break;
            case 800:
                errorRes = R.string.network_error_internet_connection;
                break;
            case 801:
                errorRes = R.string.network_error_connection_timeout;
                break;
            case 805:
                errorRes = R.string.network_error_server;
                break;
            case 806:
                errorRes = R.string.network_error_login_pass_dns;
                break;
            default:
                errorRes = -1;
                break;
        }
        return errorRes != -1 ? getApplicationContext().getString(errorRes) : msg;
    }
}
