package melvilia.id.android.core

import android.app.Application
import android.content.Context

import melvilia.id.android.models.Migration

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp

import io.realm.Realm
import io.realm.RealmConfiguration

import org.json.JSONObject

/** Sets up the libraries the rest of the app uses without further setup. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // Version 6 is the schema that Migration brings older stores up to.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(6).migration(Migration()).build())
        AndroidNetworking.initialize(this)
        Fresco.initialize(this)
        // Reads its options from the google_app_id, gcm_defaultSenderId, google_api_key and
        // project_id string resources.
        FirebaseApp.initializeApp(this)
    }

    companion object {
        /**
         * Registers the device's FCM token (stored by FirebaseCloudMessagingService) for the
         * signed-in account on the Stamps server, so its pushes reach this device. Nothing is sent
         * while no token is known, as an empty token would unregister the account's device (that
         * is how logout clears it). The answer and any error are ignored.
         */
        fun refreshFcmToken(context: Context) {
            val preferences = Preferences(context)
            val fcmToken = preferences.getString("fcmToken")
            if (fcmToken.isEmpty()) {
                return
            }
            val jsonObject = JSONObject()
            jsonObject.put("fcm_token", fcmToken)
            jsonObject.put("name", Session.getAccountName(preferences))
            jsonObject.put("account_number", Session.getAccountNumber(preferences))

            StampsAPI.createPostRequest(context, "auth/register-fcm-key", jsonObject)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                    }

                    override fun onError(anError: ANError?) {
                    }
                })
        }
    }
}
