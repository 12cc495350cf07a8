/*
 * Lists the stored country codes sorted by country name, and returns the calling code the user
 * taps to the caller as a RESULT_OK extra named selectedCountry. When Sync.isNeeded says a
 * "country_code" sync is due, it shows the loading dialog and asks CountryCodePresenter to
 * refresh. Pull-to-refresh starts the same sync. The presenter then calls back into onSuccess,
 * onFailed or onError. Each of these hides the dialog and the spinner, and onSuccess also
 * re-queries the data and rebuilds the adapter.
 */
package melvilia.id.android.activities.country_codes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import melvilia.id.android.R
import melvilia.id.android.activities.accounts.Home.EditProfileActivity
import melvilia.id.android.core.API
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.CountryCode
import com.androidnetworking.error.ANError
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_country_code_index.*
import org.json.JSONObject

class CountryCodeIndexActivity : AppCompatActivity(), CountryCodePresenter.View {

    lateinit var presenter: CountryCodePresenter
    lateinit var loadingDialog: LoadingDialog

    lateinit var countryCodes: RealmResults<CountryCode>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code_index)
        presenter = CountryCodePresenter(this)
        loadingDialog = LoadingDialog(this)

        val db = Realm.getDefaultInstance()
        // The query runs before any sync, so the list first shows whatever codes were stored
        // earlier, which can be none on a first launch.
        countryCodes = db.where<CountryCode>(CountryCode::class.java).findAll().sort("country", Sort.ASCENDING)

        if (Sync.isNeeded(this, "country_code", 60)) {
            loadingDialog.show()
            presenter.sync()
        }

        swipeRefreshLayout
          .setOnRefreshListener {
              presenter.sync()
          }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Tapping a row hands its calling code back in the result intent and closes this screen.
        recyclerView.adapter = CountryCodeAdapter(this, countryCodes) { callingCode ->
            val returnIntent = Intent(this, EditProfileActivity::class.java)
            returnIntent.putExtra("selectedCountry", callingCode)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }


    override fun onSuccess() {
        // dismissIfNeeded is used because the dialog is shown only for the automatic sync, not for
        // pull-to-refresh.
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false

        val db = Realm.getDefaultInstance()
        // This runs after the presenter's transaction has replaced the stored rows, so a fresh
        // query and a new adapter pick up the new list.
        countryCodes = db.where<CountryCode>(CountryCode::class.java).findAll().sort("country", Sort.ASCENDING)

        recyclerView.adapter = CountryCodeAdapter(this, countryCodes) { callingCode ->
            val returnIntent = Intent()
            returnIntent.putExtra("selectedCountry", callingCode)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

    }

    override fun onFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false
        API.handleMelviliaError(this, response)
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false
        API.handleErrorResponse(this, anError)
    }

    fun backOnClick(view: View) {
        finish()
    }


}
