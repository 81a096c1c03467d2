// Stand-in for Play services' SettingsClient (stubs/location, see README): the settings are met
// when the GPS provider is on, else the task fails with RESOLUTION_REQUIRED.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private static final int RESOLUTION_REQUIRED = 6;

    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(true)));
        return Tasks.forException(new ApiException(new Status(RESOLUTION_REQUIRED)));
    }
}
