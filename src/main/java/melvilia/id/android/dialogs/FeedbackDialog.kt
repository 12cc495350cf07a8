/*
 * Presents a bottom sheet for rating the order or ticket that a Feedback refers to, and submits
 * the ratings through FeedbackPresenter. instantiate supplies the feedback, and onCreateDialog
 * makes the sheet open expanded and non-cancelable. setupDialog fills in the service name,
 * reference number and closing date, shows only the rating sections that apply, and wires the
 * submit button. Submit checks the visible ratings, shows LoadingDialog and calls the presenter,
 * which answers through one of the three View callbacks. Each callback hides the loader, and only
 * success closes the sheet.
 */
package melvilia.id.android.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import melvilia.id.android.R
import melvilia.id.android.activities.feedbacks.FeedbackPresenter
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.models.Feedback
import melvilia.id.android.models.Order
import melvilia.id.android.models.OrderLog
import melvilia.id.android.models.Ticket
import melvilia.id.android.models.TicketLog

import com.androidnetworking.error.ANError
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.realm.Realm

class FeedbackDialog : BottomSheetDialogFragment(), FeedbackPresenter.View {
    companion object {
        /**
         * Sets the feedback field directly; it is read in setupDialog, so it must be set before
         * the dialog is shown. A sheet the system rebuilds without it closes itself.
         */
        fun instantiate(feedback: Feedback): FeedbackDialog {
            val feedbackDialog = FeedbackDialog()
            feedbackDialog.feedback = feedback
            return feedbackDialog
        }
    }

    /**
     * Created in setupDialog; the presenter reports back to this fragment as its View.
     */
    lateinit var feedbackPresenter: FeedbackPresenter
    lateinit var loadingDialog: LoadingDialog
    lateinit var feedback: Feedback

    /**
     * Keeps the dialog handed to setupDialog; it is assigned before super, so it is set even when
     * the sheet then dismisses itself.
     */
    lateinit var holder: Dialog

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Non-cancelable sheet, opened fully expanded
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        holder = dialog

        super.setupDialog(dialog, style)

        // Rebuilt by the system (rotation, restored process) without instantiate(), the sheet has
        // no feedback to rate, so it closes.
        if (!::feedback.isInitialized) {
            dismiss()
            return
        }

        dialog.setContentView(android.view.View.inflate(context, R.layout.bottom_sheet_feedback_detail, null))

        feedbackPresenter = FeedbackPresenter(context!!, this)
        loadingDialog = LoadingDialog(context!!)

        val ticketTitleTextView = dialog.findViewById<TextView>(R.id.ticketTitleTextView)
        ticketTitleTextView.text = feedback.serviceName


        val ticketNumberTextView = dialog.findViewById<TextView>(R.id.ticketNumberTextView)
        ticketNumberTextView.text = feedback.externalReferenceID

        // Orders and tickets are both searched by the feedback's reference number; if both match,
        // the order wins because of the if/else below.
        val realm = Realm.getDefaultInstance()
        val order = realm.where(Order::class.java).equalTo("number", feedback.externalReferenceID).findFirst()
        val ticket = realm.where(Ticket::class.java).equalTo("number", feedback.externalReferenceID).findFirst()

        if (order != null) {
            val dateTextView = dialog.findViewById<TextView>(R.id.dateTextView)
            // Logs store status as the enum ordinal, so the CLOSED entry's datetime becomes the
            // shown date. With no such entry, the date view keeps its layout text.
            val orderLog = order.logs!!.where().equalTo("status", OrderLog.Status.CLOSED.ordinal).findFirst()

            orderLog?.let {
                dateTextView.text = DateUtils.toDisplayString(orderLog.datetime, "dd MMM yyyy")
            }
        } else if (ticket != null) {
            val dateTextView = dialog.findViewById<TextView>(R.id.dateTextView)
            val ticketLog = ticket.logs!!.where().equalTo("status", TicketLog.STATUS.CLOSED.ordinal).findFirst()

            ticketLog?.let {
                dateTextView.text = DateUtils.toDisplayString(ticketLog.datetime, "dd MMM yyyy")
            }
        }

        // The customer service section is shown only for a nonzero customerExperinceID, and the
        // engineer section only when engineerVisit is true. The same checks decide which bars
        // submit validates.
        if (feedback.customerExperinceID != 0) {
            val ratingCS = dialog.findViewById<LinearLayout>(R.id.ratingCS)
            ratingCS.show()
        } else {
            val ratingCS = dialog.findViewById<LinearLayout>(R.id.ratingCS)
            ratingCS.hide()
        }

        if (feedback.engineerVisit) {
            val ratingEngineer = dialog.findViewById<LinearLayout>(R.id.ratingEngineer)
            ratingEngineer.show()
        } else {
            val ratingEngineer = dialog.findViewById<LinearLayout>(R.id.ratingEngineer)
            ratingEngineer.hide()
        }

        val submitButton = dialog.findViewById<MelviliaButtonLayout>(R.id.submitButton)
        submitButton.setOnClickListener {
            // Ratings are truncated to Int, so a visible bar below one star, such as 0.5, counts
            // as empty and stops the submit with an alert.
            if (feedback.customerExperinceID != 0) {
                val rateCS = dialog.findViewById<RatingBar>(R.id.ratingBar)
                if (rateCS.rating.toInt() == 0) {
                    Alert.dialog(context!!, "Rating tidak boleh kosong.")
                    return@setOnClickListener
                }
            }

            if (feedback.engineerVisit) {
                val rateEngineer = dialog.findViewById<RatingBar>(R.id.ratingBarEngineer)
                if (rateEngineer.rating.toInt() == 0) {
                    Alert.dialog(context!!, "Rating tidak boleh kosong.")
                    return@setOnClickListener
                }
            }

            loadingDialog.show()
            // Both bars are read and sent even when a section is hidden; whatever the hidden bar
            // holds goes along.
            feedbackPresenter.submit(feedback, dialog.findViewById<RatingBar>(R.id.ratingBar).rating.toInt(), dialog.findViewById<RatingBar>(R.id.ratingBarEngineer).rating.toInt())
        }

    }

    override fun onSuccessSubmitFeedback() {
        loadingDialog.dismissIfNeeded()
        Toast.makeText(context!!, "Successfull submit feedback", Toast.LENGTH_LONG).show()
        dismiss()
    }

    /**
     * Failure only hides the loader; the sheet stays open with its ratings, so the user can submit
     * again.
     */
    override fun onFailedSubmitFeedback() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onFailed(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        // Network errors go to API.handleErrorResponse for display, and the sheet likewise stays
        // open.
        API.handleErrorResponse(context!!, anError)
    }
}
