/*
 * Lets the user type an address, searches coverage areas through AreaSelectionPresenter once
 * typing pauses, and returns the picked area to the caller as an activity result. Each edit
 * cancels and re-posts one shared Runnable, which reads the key and lastModificationTime written
 * by the text watcher. The presenter's three SelectAreaListener callbacks switch which layouts are
 * visible and refill areaItems in place.
 */
package melvilia.id.android.auth.register.areas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.activities.leads.RequestLeadsActivity
import melvilia.id.android.adapters.AreaAdapter
import melvilia.id.android.adapters.AreaAdapter.Area
import melvilia.id.android.core.Utils

import kotlinx.android.synthetic.main.activity_select_area.*

class AreaSelectionActivity : AppCompatActivity(), AreaSelectionPresenter.SelectAreaListener {
    lateinit var presenter: AreaSelectionPresenter
    // This is the same list instance the adapter holds, so the callbacks clear and refill it and
    // then notify, rather than replacing it.
    lateinit var areaItems: ArrayList<Area>
    var lastModificationTime: Long = 0
    var delay: Long = 1000
    var key = ""
    var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_area)
        presenter = AreaSelectionPresenter(this)

        areaItems = ArrayList()
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Picking a row ends this screen with RESULT_OK and extras for the area's name,
        // coordinates and extraData, which the presenter fills with the raw source JSON.
        recyclerView.adapter = AreaAdapter(this, areaItems) { area ->
            val intent = Intent()
            intent.putExtra("address", area.name)
            intent.putExtra("latitude", area.latitude)
            intent.putExtra("longitude", area.longitude)
            intent.putExtra("extraData", area.extraData)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Searches only once the input has stopped changing for the delay
        val inputFinishChecker = Runnable {
            // Each run comes at least delay after the edit that posted it, so with delay 1000 an
            // edit at t=10000 runs here near t=11000, which is past 10500, and searches.
            if (System.currentTimeMillis() > lastModificationTime + delay - 500) {
                haveDataLayout.visibility = View.VISIBLE
                placeholderLayout.visibility = View.GONE
                recyclerView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                presenter.searchCoverageArea(key)
            }
        }

        placeholderLayout.setOnTouchListener { view: View, motionEvent: MotionEvent ->

            Utils.dismissKeyboard(addressEditText)
            // Returning false leaves the touch unconsumed, so the layout still handles it after
            // the keyboard is hidden.
            false
        }

        // The starting intent must carry a lastKeyword string or this assertion throws; a
        // non-empty keyword is searched at once.
        val address = intent.getStringExtra("lastKeyword")!!
        if (address.isNotEmpty()){
            haveDataLayout.visibility = View.VISIBLE
            placeholderLayout.visibility = View.GONE
            recyclerView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            closeIcon.visibility = View.VISIBLE
            // The text is set before the watcher is added below, so this prefill does not queue a
            // second delayed search.
            addressEditText.setText(address)
            presenter.searchCoverageArea(address)
        }

        addressEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    closeIcon.visibility = View.VISIBLE
                    lastModificationTime = System.currentTimeMillis()
                    key = s.toString()
                    handler.postDelayed(inputFinishChecker, delay)
                } else {
                    locationIcon.setImageResource(R.drawable.ic_location_notfound)
                    helpText.text = "Silahkan masukan alamat kamu"
                    closeIcon.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // onTextChanged runs before afterTextChanged, so each edit drops the pending check
                // and only the check posted for the latest edit survives; clearing the text
                // cancels any search still waiting.
                handler.removeCallbacks(inputFinishChecker)
            }
        })
    }

    fun createLeadsOnClick(view: View) {
        val intent = Intent(this, RequestLeadsActivity::class.java)
        startActivity(intent)
    }

    fun closeIconOnClick(view: View) {
        // Emptying the field goes through the watcher's empty branch, which hides the close icon
        // and resets the help text.
        addressEditText.setText("")
        Utils.dismissKeyboard(addressEditText)
        haveDataLayout.visibility = View.GONE
        placeholderLayout.visibility = View.VISIBLE
    }

    override fun onSuccess(areas: ArrayList<Area>) {
        haveDataLayout.visibility = View.VISIBLE
        placeholderLayout.visibility = View.GONE
        leadsLayout.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        areaItems.clear()
        areaItems.addAll(areas)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    // The list stays shown but empty, and the layouts switched on by the last search stay as they
    // were.
    override fun onFailed() {
        recyclerView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        areaItems.clear()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun noCaverageArea() {
        placeholderLayout.visibility = View.GONE
        haveDataLayout.visibility = View.GONE
        leadsLayout.visibility = View.VISIBLE
    }
}
