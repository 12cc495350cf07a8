/*
 * Lets the user pick a bank from a list and returns the chosen bank id to the calling screen as an
 * activity result. The "bankTo" extra picks which of two titles is shown. When the adapter reports
 * a tapped bank, its id goes into the result intent and the screen closes.
 */
package melvilia.id.android.activities.bills

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.adapters.BankSelectionAdapter

import kotlinx.android.synthetic.main.activity_bank_selection.*

class BankSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_selection)

        // A missing "bankTo" extra defaults to false, so the second title is shown.
        if (intent.getBooleanExtra("bankTo", false)){
            titleTextView.text = "Pilih Bank Tujuan"
        } else {
            titleTextView.text = "Pilih Bank Pengirim"
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = BankSelectionAdapter(this){ bankId ->
            val intent = Intent()
            intent.putExtra("bankSelection",bankId)
            // The result is set before finish() so that the caller receives RESULT_OK with the
            // "bankSelection" extra.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    // Closes without setting a result, so the caller gets Android's default RESULT_CANCELED.
    fun backOnClick(view: View) {
        finish()
    }
}
