/*
 * Checks whether the device's location settings allow high-accuracy location and, if the user must
 * change them, opens the system resolution dialog from the tracking activity. requestPermission
 * builds and connects a GoogleApiClient, then issues a settings check. A RESOLUTION_REQUIRED
 * result starts the dialog, and the activity receives its outcome in onActivityResult.
 */
package melvilia.id.android.activities.tracking

import android.content.Context
import android.content.IntentSender
import android.os.Bundle
import android.widget.Toast

import melvilia.id.android.core.Constants

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes

class TrackingEngineerPresenter(val context: Context) {
    /**
     * Null until the first requestPermission call. Once set, later calls skip the whole block, so
     * the settings check runs at most once per presenter.
     */
    var apiClient: GoogleApiClient? = null

    fun requestPermission (activity: TrackingEngineerActivity) {
        // GPS Settings
        if (apiClient == null) {

            apiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnectionSuspended(cause: Int) {
                        // Reconnects after a suspension; nothing else reacts to the connection
                        // state.
                        apiClient!!.connect()
                    }

                    override fun onConnected(connectionHint: Bundle?) {
                    }

                })
                .addOnConnectionFailedListener { Toast.makeText(context, "Google Api Doesn't Connected", Toast.LENGTH_LONG).show() }
                .build()

            apiClient!!.connect()

            val request = LocationRequest.create()
            request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder().addLocationRequest(request)
            builder.setAlwaysShow(true)

            // The check is queued on the client that was just told to connect, and its result is
            // delivered asynchronously to the callback.
            val result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
            result.setResultCallback {
                val status = it.status

                // Only RESOLUTION_REQUIRED is acted on; every other status code, success included,
                // does nothing here.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // The request code must match the Constants.GPS_SERVICES check in the
                        // activity's onActivityResult, or the result is ignored.
                        status.startResolutionForResult(activity, Constants.GPS_SERVICES)
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                }
            }
        }
    }
}
