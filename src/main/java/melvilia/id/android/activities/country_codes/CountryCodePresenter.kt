/*
 * Downloads the country code list and replaces the locally stored CountryCode rows with it, then
 * reports the outcome to the screen that created the presenter. sync() sends a GET for
 * "country_code". If API.callIsSuccesful accepts the response, one Realm transaction deletes every
 * stored code and inserts those from the "data" array, and only then does listener.onSuccess run.
 */
package melvilia.id.android.activities.country_codes

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.models.CountryCode
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.realm.Realm
import org.json.JSONObject

class CountryCodePresenter(val context: Context) {

    /**
     * The context must implement View; otherwise this cast throws ClassCastException when the
     * presenter is constructed.
     */
    val listener: View = context as View

    public interface View{
        fun onSuccess()
        fun onFailed(response: JSONObject)
        fun onError(anError: ANError)
    }

    fun sync(){
        API.createGetRequest(context, "country_code", null)
          .getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                if (API.callIsSuccesful(response)) {
                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {

                        // Replace all stored country codes with the fresh list
                        db.where(CountryCode::class.java).findAll().deleteAllFromRealm()

                        CountryCode.fromJSONArray(
                          db,
                          response.getJSONArray("data")
                        )

                    }

                    this@CountryCodePresenter.listener.onSuccess()
                } else
                    this@CountryCodePresenter.listener.onFailed(response)

            }

            override fun onError(anError: ANError) {
                this@CountryCodePresenter.listener.onError(anError)
            }
        })

    }
}
