/*
 * Lets the user describe a problem and submit a support ticket, taking the ticket title and
 * problem description from the launching Intent. A text watcher enables the submit card only while
 * the problem field has text, and submitOnClick checks that field again before showing the loading
 * dialog and passing the data to TicketPresenter. The presenter reports back through the View
 * callbacks below, each of which dismisses the dialog; on success the app returns to MainActivity
 * on the support tab.
 */
package melvilia.id.android.activities.tickets

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.MelviliaCustomTextLayout
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog
import com.androidnetworking.error.ANError
import org.json.JSONException
import android.content.Intent

class TicketCreationActivity : AppCompatActivity(), TicketPresenter.View {

    var ticketTitle: String = ""
    var ticketProblemDesc: String = ""

    lateinit var loadingDialog: LoadingDialog
    lateinit var presenter: TicketPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_creation)
        this.presenter = TicketPresenter(this, this)
        this.loadingDialog = LoadingDialog(this)
        // The !! makes onCreate throw if either extra is missing, so the launching code must
        // supply both "ticketTitle" and "ticketProblemDescription".
        this.ticketTitle = this.intent.getStringExtra("ticketTitle")!!
        this.ticketProblemDesc = this.intent.getStringExtra("ticketProblemDescription")!!
        findViewById<EditText>(R.id.problemEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Any non-empty text enables the card, including text that is only spaces, so the
                // Validator check in submitOnClick is a second gate.
                if (s.isNotEmpty()) {
                    findViewById<CardView>(R.id.submitButton).isEnabled = true
                    findViewById<CardView>(R.id.submitButton).isClickable = true
                    findViewById<CardView>(R.id.submitButton).setCardBackgroundColor(
                        resources.getColor(R.color.darkOrange))
                } else {
                    findViewById<CardView>(R.id.submitButton).isEnabled = false
                    findViewById<CardView>(R.id.submitButton).isClickable = false
                    findViewById<CardView>(R.id.submitButton).setCardBackgroundColor(
                        resources.getColor(R.color.lightGray))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * The single View parameter fits the signature Android requires for an onClick handler named
     * in layout XML.
     */
    @Throws(JSONException::class)
    fun submitOnClick(view: View) {
        // Clears any earlier error first, so an old message does not stay visible after the user
        // fixes the input.
        findViewById<MelviliaCustomTextLayout>(R.id.problemWrapper).setErrorEnabled(false)
        if (!Validator.validateNotEmpty(findViewById<EditText>(R.id.problemEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.problemWrapper).setError("Keluhan Anda harus diisi")
            return
        }

        loadingDialog.show()
        // Arguments are passed in this order: title, the typed complaint, then the problem
        // description from the Intent.
        this.presenter.createTicket(
            this.ticketTitle,
            findViewById<EditText>(R.id.problemEditText).text.toString(),
            this.ticketProblemDesc
        )
    }


    override fun onSuccessfulCreateTicket() {
        loadingDialog.dismissIfNeeded()
        Toast.makeText(this, "Ticket successful created", Toast.LENGTH_LONG).show()

        this.startActivity(Intent(this, MainActivity::class.java).apply {
            this.putExtra("goTo", R.id.tab_support)
            // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back cannot return to
            // this screen; "goTo" carries the tab id.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    /**
     * Only closes the dialog; nothing is shown to the user here.
     */
    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        // Showing the error to the user is left to API.handleErrorResponse.
        API.handleErrorResponse(this, anError)
    }

}
