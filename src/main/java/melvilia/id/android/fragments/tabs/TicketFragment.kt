/*
 * Shows the user's support tickets. Open tickets appear in a swipeable pager with a dot indicator,
 * and closed tickets appear in a vertical list; both come from local queries on Ticket. On
 * activity creation it builds a TicketPresenter and a LoadingDialog, then asks the presenter to
 * sync when Sync.isNeeded reports the "tickets" data as due. Pulling to refresh also starts a
 * sync. The presenter answers through onSuccess, onFailed or onError, and each of these stops the
 * dialog and the refresh spinner. Only onSuccess queries the tickets again and rebuilds the UI.
 */
package melvilia.id.android.fragments.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import melvilia.id.android.R
import melvilia.id.android.activities.tickets.ClosedTicketAdapter
import melvilia.id.android.activities.tickets.OpenTicketAdapter
import melvilia.id.android.activities.tickets.TicketPresenter
import melvilia.id.android.activities.tickets.TicketStepOneActivity
import melvilia.id.android.core.API
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance
import melvilia.id.android.models.Ticket

import com.androidnetworking.error.ANError

import io.realm.RealmResults

import me.relex.circleindicator.CircleIndicator

class TicketFragment : Fragment(), TicketPresenter.View {
    lateinit var presenter : TicketPresenter
    lateinit var loadingDialog : LoadingDialog
    /**
     * Both lateinit lists are assigned in onActivityCreated before setupUI reads them. Reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var closedTickets : RealmResults<Ticket>
    lateinit var openTickets : RealmResults<Ticket>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ticket, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // context!! throws if the fragment is not attached. This callback runs while it is
        // attached, so the presenter and dialog are ready before any sync callback arrives.
        presenter = TicketPresenter(context!!, this)
        loadingDialog = LoadingDialog(context!!)

        closedTickets = Ticket.getClosedTickets()
        openTickets = Ticket.getOpenTickets()

        // The "tickets" key and the 10*60 interval go to Sync.isNeeded. The blocking dialog is
        // shown only for this automatic sync; a swipe refresh relies on the SwipeRefreshLayout
        // spinner alone.
        if (Sync.isNeeded(context!!, "tickets", 10*60)) {
            loadingDialog.show()
            presenter.sync()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            presenter.sync()
        }

        requireView().findViewById<MelviliaButtonLayout>(R.id.addTicketButton).setOnClickListener {
            startActivity(Intent(context, TicketStepOneActivity::class.java))
        }
        setupUI()
    }

    fun setupUI(){
        val lineBusinessType = Session.getUserType(context!!)

        // The user type picks the logo and a differently worded subtitle. Any type other than
        // METRONET gets the home logo.
        if(lineBusinessType == ServiceInstance.lineBusinessType.METRONET) {
            val subtitleTextView = requireView().findViewById<TextView>(R.id.subtitleTextView)
            subtitleTextView.text = "Jika Anda mengalami kesulitan dalam hal koneksi, order dan langganan"

            val iconImageView = requireView().findViewById<ImageView>(R.id.iconImageView)
            iconImageView.setBackgroundResource(R.drawable.ic_logo_biznetmetronet)

        } else {
            val subtitleTextView = requireView().findViewById<TextView>(R.id.subtitleTextView)
            subtitleTextView.text = "Jika Kamu mengalami kesulitan dalam hal koneksi, order dan langganan"

            val iconImageView = requireView().findViewById<ImageView>(R.id.iconImageView)
            iconImageView.setBackgroundResource(R.drawable.ic_logo_biznethome)
        }

        // An empty closed list hides both the heading and the list. Any other size shows both
        // again, which matters because setupUI reruns after every successful sync and the count
        // can change either way.
        if(closedTickets.size == 0){
            val billingHistoryText = requireView().findViewById<TextView>(R.id.billingHistoryText)
            billingHistoryText.visibility = View.GONE
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.visibility = View.GONE
        } else {
            val billingHistoryText = requireView().findViewById<TextView>(R.id.billingHistoryText)
            billingHistoryText.visibility = View.VISIBLE
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.visibility = View.VISIBLE
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false

        // Each call builds new adapters and a new LinearLayoutManager from the current
        // closedTickets and openTickets, so data refreshed by onSuccess replaces what was bound
        // before.
        val closedTicketAdapter = ClosedTicketAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView).context, closedTickets)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.recyclerView).context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = closedTicketAdapter

        val openTicketsAdapter = OpenTicketAdapter(context!!, openTickets)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = openTicketsAdapter
        requireView().findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * If the fragment is not visible, for example because its view is gone, the method returns
     * early. This keeps requireView from throwing IllegalStateException when a sync finishes late.
     */
    override fun onSuccess() {
        if (!isVisible) return

        loadingDialog.dismissIfNeeded()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        val closedTicketAdapter = ClosedTicketAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView).context, Ticket.getClosedTickets())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.recyclerView).context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = closedTicketAdapter

        // The results are queried again after the sync so that setupUI's empty check and both
        // adapters see the rows the sync wrote.
        closedTickets = Ticket.getClosedTickets()
        openTickets = Ticket.getOpenTickets()

        setupUI()
    }

    override fun onFailed() {
        if (!isVisible) return

        loadingDialog.dismissIfNeeded()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    /**
     * Like onFailed, this clears both loading indicators. It then also passes the network error to
     * API.handleErrorResponse.
     */
    override fun onError(anError: ANError) {
        if (!isVisible) return

        loadingDialog.dismissIfNeeded()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        API.handleErrorResponse(context!!, anError)
    }
}
