// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, its RxJava 1 version is not served;
// stubs/rxpermissions, see README): asks the platform for the permissions that are not granted
// yet, through a headless fragment, and emits true only when all of them are granted.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final Activity activity;
    private boolean logging;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public <T> Observable.Transformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.flatMap(item -> request(permissions));
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            // Calls checkSelfPermission on every platform version, unlike RxPermissions, which
            // counts every permission as granted below Android 6.0.
            for (String permission : permissions)
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            if (missing.isEmpty()) return Observable.just(true);
            if (logging) Log.d(TAG, "Requesting " + missing);
            return fragment().request(missing.toArray(new String[0]));
        });
    }

    private PermissionsFragment fragment() {
        FragmentManager manager = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static class PermissionsFragment extends Fragment {

        private static final int REQUEST_CODE = 42;
        private PublishSubject<Boolean> result;

        Observable<Boolean> request(String[] permissions) {
            result = PublishSubject.create();
            requestPermissions(permissions, REQUEST_CODE);
            return result;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || result == null) return;
            boolean granted = grantResults.length == permissions.length;
            for (int grant : grantResults) granted &= grant == PackageManager.PERMISSION_GRANTED;
            // Logs the result even when logging is off, unlike RxPermissions, which logs only
            // after setLogging(true).
            Log.d(TAG, "Result for " + Arrays.toString(permissions) + ": " + granted);
            result.onNext(granted);
            result.onCompleted();
        }
    }
}
