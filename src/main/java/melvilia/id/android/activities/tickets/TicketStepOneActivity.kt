/*
 * Shows the first step of a support-ticket flow: a list of problems fetched by TicketPresenter and
 * displayed in a RecyclerView. onCreate creates an empty list, hands that same list to the
 * adapter, shows the loading dialog and then asks the presenter for step one. The presenter
 * answers through onSuccessGetStepOne, onFailed or onError, and each of these dismisses the
 * dialog. On success the list is refilled in place and the adapter is told to redraw.
 */
package melvilia.id.android.activities.tickets

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance
import melvilia.id.android.models.TicketStepOne
import com.androidnetworking.error.ANError
import kotlinx.android.synthetic.main.activity_ticket_step_one.*

class TicketStepOneActivity : AppCompatActivity(), TicketPresenter.View {

    lateinit var presenter: TicketPresenter

    lateinit var loadingDialog: LoadingDialog

    // The adapter holds this same instance, so it must be refilled in place rather than
    // reassigned, or the adapter would keep showing the old rows.
    lateinit var tickets: ArrayList<TicketStepOne>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_step_one)

        tickets = ArrayList()
        loadingDialog = LoadingDialog(this)
        presenter = TicketPresenter(this, this)

        // METRONET users get the blue back icon and one wording of the question, and every other
        // user type gets the orange icon and the other wording.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            backIcon.setImageResource(R.drawable.ic_back_blue)
            questionTitle.text = "Apa masalah Anda?"
        } else {
            backIcon.setImageResource(R.drawable.ic_back_orange)
            questionTitle.text = "Apa masalah Kamu?"
        }

        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@TicketStepOneActivity)
            adapter = TicketStepOneAdapter(this@TicketStepOneActivity, tickets)
        }

        // The dialog is shown before the request, so every callback must dismiss it.
        loadingDialog.show()
        presenter.getStepOne()
    }

    override fun onSuccessGetStepOne(tickets: ArrayList<TicketStepOne>) {
        loadingDialog.dismissIfNeeded()
        // Clearing first makes a repeated success replace the rows instead of appending
        // duplicates.
        this.tickets.clear()
        this.tickets.addAll(tickets)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        // Beyond closing the dialog, error reporting is left to API.handleErrorResponse.
        API.handleErrorResponse(this, anError)
    }

    fun backOnClick(view: View) {
        finish()
    }
}
