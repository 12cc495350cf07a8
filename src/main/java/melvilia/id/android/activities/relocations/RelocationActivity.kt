/*
 * Searches coverage areas for the typed address and opens RelocationDetailActivity for the area
 * the user taps. Each text change cancels the pending check, and each non-empty result posts it
 * again after the delay, so only the last edit triggers presenter.searchCoverageArea. The
 * presenter answers through onSuccess, onFailed or noCaverageArea, which switch between the list,
 * the progress bar and the not-covered message.
 */
package melvilia.id.android.activities.relocations

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.adapters.AreaAdapter
import melvilia.id.android.adapters.AreaAdapter.Area
import melvilia.id.android.auth.register.areas.AreaSelectionPresenter

import kotlinx.android.synthetic.main.activity_relocation.*

/**
 * Picks the new address with the same coverage-area search as the registration's area screen,
 * and hands the chosen area on to RelocationDetailActivity.
 */
class RelocationActivity : AppCompatActivity(), AreaSelectionPresenter.SelectAreaListener {
    lateinit var presenter: AreaSelectionPresenter
    lateinit var areaItems: ArrayList<Area>
    // Shared by the text watcher and the delayed check: when the last edit happened, how long to
    // wait, and the text to search.
    var lastModificationTime: Long = 0
    var delay: Long = 1000
    var key = ""
    // Created with the activity on the main thread, so the check runs there and may touch views.
    var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relocation)
        presenter = AreaSelectionPresenter(this)

        areaItems = ArrayList()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = AreaAdapter(this, areaItems) { area ->
            // The same extras AreaSelectionActivity returns; extraData is the raw _source JSON
            // that RelocationDetailActivity reads the address parts from.
            val intent = Intent(this, RelocationDetailActivity::class.java)
            intent.putExtra("address", area.name)
            intent.putExtra("latitude", area.latitude)
            intent.putExtra("longitude", area.longitude)
            intent.putExtra("extraData", area.extraData)
            startActivity(intent)
        }

        // Searches only once the input has stopped changing for the delay
        val inputFinishChecker = Runnable {
            // The delay is 1000 ms, so the check passes once at least 500 ms have passed since the
            // last edit. An edit at t=0 posts the check for t≈1000, and 1000 > 500.
            if (System.currentTimeMillis() > lastModificationTime + delay - 500) {
                notCoveredTextView.visibility = View.GONE
                recyclerView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                presenter.searchCoverageArea(key)
            }
        }

        addressEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field schedules no search, so the last results stay on screen.
                if (s!!.isNotEmpty()) {
                    lastModificationTime = System.currentTimeMillis()
                    key = s.toString()
                    handler.postDelayed(inputFinishChecker, delay)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs before afterTextChanged for the same edit, so the old check is removed
                // before the new one is posted.
                handler.removeCallbacks(inputFinishChecker)
            }
        })
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    override fun onSuccess(areas: ArrayList<Area>) {
        notCoveredTextView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // The adapter holds this same list, so it is refilled in place rather than replaced.
        areaItems.clear()
        areaItems.addAll(areas)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onFailed() {
        // A failed search shows an empty list instead of the not-covered message.
        recyclerView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        areaItems.clear()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun noCaverageArea() {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.GONE
        notCoveredTextView.visibility = View.VISIBLE
    }
}
