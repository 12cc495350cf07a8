/*
 * Shows the third step of the ticket flow, a suggested fix for the problem chosen earlier. The
 * title and four ids arrive as extras and go to the presenter. The first returned entry supplies
 * the step text to show and a description that is kept for later. If the user answers no,
 * TicketCreationActivity opens with the title and that description. If the user answers yes, the
 * app returns to MainActivity on the support tab and clears the task.
 */
package melvilia.id.android.activities.tickets

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.TicketStepThree
import com.androidnetworking.error.ANError
import kotlinx.android.synthetic.main.activity_ticket_step_three.*

class TicketStepThreeActivity : AppCompatActivity(), TicketPresenter.View {

    lateinit var presenter: TicketPresenter

    lateinit var loadingDialog: LoadingDialog

    var title: String = ""
    var productID: Int = 0
    var problemID: Int = 0
    var problemTextID: Int = 0
    var problemChooseID: Int = 0

    // This stays empty until onSuccessGetStepThree stores it, so a no tap before data arrives
    // sends an empty description.
    var ticketProblemDescription: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_step_three)

        loadingDialog = LoadingDialog(this)
        presenter = TicketPresenter(this, this)

        title = intent.getStringExtra("title")
        // Missing ids default to 0 and are passed to the presenter unchanged.
        productID = intent.getIntExtra("productID", 0)
        problemID = intent.getIntExtra("problemID", 0)
        problemTextID = intent.getIntExtra("problemTextID", 0)
        problemChooseID = intent.getIntExtra("problemChooseID", 0)

        loadingDialog.show()
        presenter.getStepThree(productID, problemID, problemTextID, problemChooseID)
    }

    override fun onSuccessGetStepThree(tickets: ArrayList<TicketStepThree>) {
        loadingDialog.dismissIfNeeded()
        // An empty result closes this step and returns to the previous screen.
        if (tickets.isEmpty()){
            finish()
        } else {
            // Only the first entry is used, and any others are ignored.
            val ticket = tickets.first()
            ticketProblemDescription = ticket.ticketDescription
            stepTextView.text = ticket.showStepText
        }
    }

    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }

    fun noOnClick(view: View) {
        val intent = Intent(this, TicketCreationActivity::class.java)
        intent.putExtra("ticketTitle", title)
        intent.putExtra("ticketProblemDescription", ticketProblemDescription)
        startActivity(intent)
    }

    fun yesOnClick(view: View) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("goTo", R.id.tab_support)
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so back cannot return to the
        // ticket screens, and the support tab id is sent under goTo.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun backOnClick(view: View) {
        finish()
    }
}
