/*
 * Shows the second step of ticket creation. It reads a title and the product and problem IDs from
 * the launching intent, opens a loading dialog and asks the presenter for the step-two options,
 * then fills a list with the result. Tapping a row opens TicketStepThreeActivity with that row's
 * IDs and the title. The tickets list is shared with the adapter by reference, so the success
 * callback refills it in place and notifies the adapter. Every presenter callback shown here
 * closes the dialog first.
 */
package melvilia.id.android.activities.tickets

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance
import melvilia.id.android.models.TicketStepTwo

import com.androidnetworking.error.ANError

import kotlinx.android.synthetic.main.activity_ticket_step_two.*

class TicketStepTwoActivity : AppCompatActivity(), TicketPresenter.View {

    lateinit var loadingDialog: LoadingDialog
    lateinit var presenter: TicketPresenter
    // The adapter holds this same list instance, so it must be changed in place and never
    // reassigned after onCreate.
    lateinit var tickets: ArrayList<TicketStepTwo>
    var title = ""
    var problemID = 0
    var productID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_step_two)

        tickets = ArrayList()
        loadingDialog = LoadingDialog(this)
        presenter = TicketPresenter(this, this)
        title = intent.getStringExtra("title")
        // A missing ID extra falls back to 0.
        problemID = intent.getIntExtra("problemID", 0)
        productID = intent.getIntExtra("productID", 0)

        // The back icon colour follows the user type stored in the session.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET)
            backIcon.setImageResource(R.drawable.ic_back_blue)
        else
            backIcon.setImageResource(R.drawable.ic_back_orange)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TicketStepTwoAdapter(this, tickets) {
            // The title sent onward is the intent's title, because onSuccessGetStepTwo only shows
            // the server title on screen and leaves this field unchanged.
            val intent = Intent(recyclerView.context, TicketStepThreeActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("productID", it.productID)
            intent.putExtra("problemID", it.problemID)
            intent.putExtra("problemChooseID", it.problemChooseID)
            intent.putExtra("problemTextID", it.problemTextID)
            startActivity(intent)
        }

        // The dialog opens before the request so the presenter's callbacks can close it.
        loadingDialog.show()
        presenter.getStepTwo(productID, problemID)
    }

    override fun onSuccessGetStepTwo(title: String, tickets: ArrayList<TicketStepTwo>) {
        loadingDialog.dismissIfNeeded()
        titleTextView.text = title
        // Clearing and refilling keeps the adapter's list reference valid.
        this.tickets.clear()
        this.tickets.addAll(tickets)
        recyclerView.adapter?.notifyDataSetChanged()
    }



    // A failure only closes the dialog, and the list keeps its earlier contents.
    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError);
    }

    fun backOnClick(view: View) {
        finish()
    }
}
