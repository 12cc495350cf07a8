/*
 * Shows one support ticket, loaded by the number passed in the intent, with its status,
 * description, sorted progress logs, engineer details and rating. On start it refetches the ticket
 * details and the feedback list when the sync check for "tickets-details" says it is due, and
 * shows a loading dialog while they load; otherwise it works only from stored data. Presenter
 * callbacks close the loading dialog, stop the pull-to-refresh spinner and, on success, rebuild
 * the views through setupUI. When the feedback fetch completes, a feedback dialog can open for a
 * closed ticket.
 */
package melvilia.id.android.activities.tickets

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.feedbacks.FeedbackPresenter
import melvilia.id.android.core.API
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.FeedbackDialog
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Feedback
import melvilia.id.android.models.Ticket
import melvilia.id.android.models.TicketLog
import melvilia.id.android.models.TicketStepOne
import melvilia.id.android.models.TicketStepThree
import melvilia.id.android.models.TicketStepTwo
import com.androidnetworking.error.ANError
import io.realm.RealmResults
import io.realm.Sort
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_ticket_detail.*

class TicketDetailActivity : AppCompatActivity(), TicketPresenter.View, FeedbackPresenter.View {

    // All four are lateinit and are set in onCreate before any fetch starts, so the presenter
    // callbacks can always read them.
    lateinit var presenter : TicketPresenter
    lateinit var feedbackPresenter: FeedbackPresenter
    // This field is not reloaded by number after a fetch; onSuccess has setupUI read this same
    // reference again.
    lateinit var ticket : Ticket
    lateinit var loadingDialog : LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_detail)

        // The "number" extra is required: if the activity starts without it, the !! throws a
        // NullPointerException.
        val number = intent.getStringExtra("number")!!
        ticket = Ticket.byNumber(number)

        presenter = TicketPresenter(this, this)
        feedbackPresenter = FeedbackPresenter(this, this)
        loadingDialog = LoadingDialog(this)

        // The key and the interval 5*60 = 300 go to Sync.isNeeded; when it returns false, nothing
        // is fetched on start.
        if (Sync.isNeeded(this, "tickets-details", 5*60)) {
            // The loading dialog is shown only for this first fetch; every result callback calls
            // dismissIfNeeded, so a refresh without the dialog does no harm.
            loadingDialog.show()
            presenter.fetchDetails(ticket.number)
            // Feedback is fetched alongside the details; onSuccessFetchFeedback then decides
            // whether to show the dialog.
            feedbackPresenter.fetch()
        } else {
            // Without a fetch this uses feedback already stored locally; otherwise
            // onSuccessFetchFeedback shows it once the fetch completes.
            showFeedbackIfNeeded()
        }

        // A pull to refresh refetches only the ticket details, not feedback; onSuccess or a
        // failure callback clears the spinner.
        swipeRefresh.setOnRefreshListener {
            presenter.fetchDetails(ticket.number)
        }

        // This runs at once with stored data even while a fetch is pending, so the screen shows
        // local values until onSuccess calls setupUI again.
        setupUI()

    }

    // This can run more than once, so each branch sets visibility both ways instead of relying on
    // the layout's defaults.
    fun setupUI() {
        numberTextView.text = ticket.number
        createdTextView.text = "Diajukan " + DateUtils.toDisplayString(ticket.created)
        // The stored status integer indexes the STATUS enum, so a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        statusTextView.text = Ticket.STATUS.values()[ticket.status].value
        descTextView.text = ticket.description

        if (ticket.logs != null && ticket.logs!!.size > 0) {
            recyclerView.show()
            // Logs are ordered by datetime, and ties are ordered by status, both ascending; two
            // logs with equal datetime and statuses 2 and 1 are listed 1 first.
            val query = ticket.logs!!.where().sort("datetime", Sort.ASCENDING, "status", Sort.ASCENDING).findAll()
            val logSize = ticket.logSize
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.isFocusable = false
            recyclerView.adapter = TicketLogAdapter(this, ticket, query, logSize)
        } else {
            recyclerView.hide()
        }

        // A rating of 0 or below hides the bar and separator; a rating of 4 shows 4.0 of 5 stars.
        // The tracking button is hidden in both branches.
        if (ticket.engineerRating > 0) {
            trackingButton.hide()
            ratingBar.show()
            ratingBar.numStars = 5
            ratingBar.rating = ticket.engineerRating.toFloat()
            ratingSeparator.show()
        } else {
            trackingButton.hide()
            ratingBar.hide()
            ratingSeparator.hide()
        }

        // An empty engineer name hides the whole engineer block, including the photo.
        if (ticket.engineerName.isEmpty()) {
            engineerLayout.hide()
        } else {
            engineerLayout.show()
            engineerNameTextView.text = ticket.engineerName
            engineerImageView.setImageBitmap(ticket.imageBitmap)
        }
    }

    // Each log fills the row for its status, so when two logs share a status, the later one in the
    // results overwrites the earlier one. Any status that matches none of the five named ones
    // falls into the else branch and fills the finish row.
    fun displayTicketLogs(logs: RealmResults<TicketLog>) {
        for (log in logs) {
            when(log.status){
                TicketLog.STATUS.OPEN.ordinal -> {
                    openCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    openStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    openDescTextView.text = log.description
                    openDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    openTimeTextView.text = log.time
                }

                TicketLog.STATUS.IN_PROGRESS.ordinal -> {
                    onProgressCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    onProgressStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    onProgressDescTextView.text = log.description
                    onProgressDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    onProgressTimeTextView.text = log.time
                }

                TicketLog.STATUS.SCHEDULED_FOR_VISIT.ordinal -> {
                    scheduledForVisitCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    scheduledForVisitStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    scheduledForVisitDescTextView.text = log.description
                    scheduledForVisitDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    scheduledForVisitTimeTextView.text = log.time
                }

                TicketLog.STATUS.GO_TO_CUSTOMER_SITE.ordinal -> {
                    goToCustomerSiteCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    goToCustomerSiteStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    goToCustomerSiteDescTextView.text = log.description
                    goToCustomerSiteDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    goToCustomerSiteTimeTextView.text = log.time
                }

                TicketLog.STATUS.START_TROUBLESHOOT.ordinal -> {
                    startTroubleshootCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    startTroubleshootStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    startTroubleshootDescTextView.text = log.description
                    startTroubleshootDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    startTroubleshootTimeTextView.text = log.time
                }

                else -> {
                    finishTroubleshootCheckedIcon.background = resources.getDrawable(R.drawable.ic_paid)
                    finishTroubleshootStatusTextView.text = TicketLog.STATUS.values()[log.status].value
                    finishTroubleshootDescTextView.text = log.description
                    finishTroubleshootDateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                    finishTroubleshootTimeTextView.text = log.time
                }

            }

        }
    }

    // The dialog opens only when the ticket is CLOSED and feedback is stored under this ticket
    // number; a null lookup shows nothing.
    fun showFeedbackIfNeeded(){
        if (ticket.statusEnum() == Ticket.STATUS.CLOSED){
            val feedback = Feedback.getByReferenceID(ticket.number)
            if (feedback != null){
                val dialog = FeedbackDialog.instantiate(feedback)
                dialog.show(supportFragmentManager, dialog.tag)
            }
        }
    }

    fun backOnClick(view: View) {
        // CLEAR_TASK with NEW_TASK removes this activity from the back stack, and MainActivity
        // reads "goTo" to open the support tab.
        startActivity(Intent(this, MainActivity::class.java).putExtra("goTo", R.id.tab_support).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Stops both progress indicators before setupUI redraws the screen from the ticket.
    override fun onSuccess() {
        super<TicketPresenter.View>.onSuccess()
        loadingDialog.dismissIfNeeded()
        swipeRefresh.isRefreshing = false
        setupUI()
    }

    // This no-argument overload comes from TicketPresenter.View; it stops the indicators but
    // leaves the views unchanged.
    override fun onFailed() {
        super<TicketPresenter.View>.onFailed()
        loadingDialog.dismissIfNeeded()
        swipeRefresh.isRefreshing = false
    }

    // These four only forward to TicketPresenter.View's default bodies; the super<...> qualifier
    // picks that interface's implementation.
    override fun onSuccessfulCreateTicket() {
        super<TicketPresenter.View>.onSuccessfulCreateTicket()
    }

    override fun onSuccessGetStepOne(tickets: ArrayList<TicketStepOne>) {
        super<TicketPresenter.View>.onSuccessGetStepOne(tickets)
    }

    override fun onSuccessGetStepTwo(title: String, tickets: ArrayList<TicketStepTwo>) {
        super<TicketPresenter.View>.onSuccessGetStepTwo(title, tickets)
    }

    override fun onSuccessGetStepThree(tickets: ArrayList<TicketStepThree>) {
        super<TicketPresenter.View>.onSuccessGetStepThree(tickets)
    }

    // Error responses close the loading UI before API.handleErrorResponse runs, so no spinner
    // stays up behind its handling.
    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        swipeRefresh.isRefreshing = false
        API.handleErrorResponse(this, anError)
    }

    override fun onFailedFetchFeedback() {
        super<FeedbackPresenter.View>.onFailedFetchFeedback()
    }

    // When this runs after the fetch from onCreate, stored feedback is current before the dialog
    // check reads it.
    override fun onSuccessFetchFeedback() {
        showFeedbackIfNeeded()
    }

    override fun onSuccessSubmitFeedback() {
    }

    override fun onEmptyFeedback() {
    }

    override fun onFailedSubmitFeedback() {
    }

    // This overload takes an ANError and comes from FeedbackPresenter.View; it also clears the
    // indicators, because the feedback fetch can be the last one to finish.
    override fun onFailed(anError: ANError) {
        super<FeedbackPresenter.View>.onFailed(anError)
        loadingDialog.dismissIfNeeded()
        swipeRefresh.isRefreshing = false
        API.handleErrorResponse(this, anError)
    }

}
