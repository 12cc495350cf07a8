// Stand-in for Google Play services' SettingsApi: the location settings check lives in the Google Play services app, which can't run here. Answers from Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * High accuracy needs the GPS provider on; any other request is met by GPS or network. When a need
 * is not met the status is RESOLUTION_REQUIRED, and its resolution opens the system's location
 * settings. The result is delivered on the main thread.
 */
public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                satisfied &= gps;
            } else {
                satisfied &= gps || network;
            }
        }

        Status status;
        if (satisfied) {
            status = new Status(CommonStatusCodes.SUCCESS);
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, flags);
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution);
        }
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
    }
}
