/*
 * Renders an order's progress timeline in a RecyclerView, one row per step, with a solid connector
 * and filled icon for steps that have a log and a dotted connector, dashes and an empty circle for
 * steps still pending. Closed or canceled orders, and orders with a reschedule, read rows straight
 * from `logs` by position. Every other order builds its rows as a chain: each bind looks up the
 * step left by the row above in `rowStates`, queries `order.logs` for the next status while
 * skipping ids already shown, then saves its own step and ids for the row below. Because each row
 * depends on the row above, the shared fields `lastLogStatus` and `logIds` must be restored from
 * `rowStates` before any query runs. The last visible row hides its connector so the timeline ends
 * at the final step.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Session
import melvilia.id.android.models.Order
import melvilia.id.android.models.OrderLog

import io.realm.RealmResults

/**
 * Binds timeline rows for one `order`; `size` is the number of log rows and is used as given,
 * without being checked against `logs.size`. The by-index modes read from `logs`, while the
 * chained mode queries `order.logs` through Realm, so the two sources are used in separate modes.
 * `context` supplies the drawables and the text from `Session.getPersonification`.
 */
class OrderLogAdapter(val context: Context,
                      val order: Order,
                      val logs: RealmResults<OrderLog>,
                      val size: Int): RecyclerView.Adapter<OrderLogAdapter.ViewHolder>() {
    /**
     * Ids of logs already shown in earlier rows. Each step query excludes them, so a second log
     * with the same status (for example a second RESCHEDULED) fills the next row instead of
     * repeating the first. Row 0 starts it empty, and every other row starts from the copy saved
     * in `rowStates` for the row above it.
     */
    var logIds = ArrayList<String>()

    /**
     * The step and the shown ids left by each bound row, by position, so a row bound again (for
     * example when scrolled back into view) starts from the row above it, not from the row bound
     * last.
     */
    val rowStates = HashMap<Int, Pair<OrderLog.Status?, ArrayList<String>>>()

    /**
     * Each row inflates `log_item` against the parent without attaching it, leaving the
     * RecyclerView to add it; the ViewHolder then looks up its child views once.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.log_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * An order with a reschedule gets one extra row at position `size`, which `onBindViewHolder`
     * fills with a fixed final-step placeholder. For example, size 4 with a reschedule gives 5
     * rows, positions 0 to 4, and row 4 is the placeholder.
     */
    override fun getItemCount(): Int {
        if (order.hasReschedule()){
            return size + 1
        } else {
            return size
        }
    }

    /**
     * Three modes. A closed or canceled order shows `logs` by index. An order with a reschedule
     * shows `logs` by index plus the trailing placeholder. Any other order derives each row from
     * the step reached by the row before, through `lastLogStatus` and `logIds`, as saved in
     * `rowStates` after that row was bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder){
            // A recycled row may have shown the tracking button; only the row that needs it
            // shows it again below.
            engineerButton.visibility = View.GONE
            // A recycled row may still carry the 350 height set for the tracking button further
            // down, so the height goes back to wrap-content before anything else is bound.
            bodyLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // Finished orders show their stored logs in order by position, with no chaining and no
            // placeholders, so `rowStates` is not touched here.
            if (order.statusEnum() == Order.Status.CLOSED || order.statusEnum() == Order.Status.CANCELED) {
                var log = logs[position]

                // This mode formats the log's `date` field and shows `time` as stored, while the
                // reschedule mode below derives both from `datetime`.
                dateTextView.setText(DateUtils.toDisplayString(log!!.date, "dd MMM"))
                timeTextView.setText(log.time)

                // When the log has no display text of its own, a fixed label is picked from its
                // status; any status not listed, RESCHEDULED and CLOSED included, falls to the
                // final-step label.
                if (log.statusDisplay.isNullOrEmpty()){
                    statusTextView.setText(when(log.statusEnum()){
                        OrderLog.Status.OPEN -> "Registrasi Berhasil"
                        OrderLog.Status.PAID -> "Pembayaran Berhasil"
                        OrderLog.Status.WAITING_FOR_INSTALATION -> "Jadwal Instalasi"
                        OrderLog.Status.GO_TO_CUSTOMER_SITE -> "Instalasi Segera Dilakukan"
                        OrderLog.Status.INSTALLATION -> "Proses Instalasi"
                        else -> "Instalasi Selesai"
                    })
                } else {
                    statusTextView.setText(log.statusDisplay)
                }

                descriptionTextView.setText(log.description)
                // A solid light-blue connector marks a step that has been reached; pending steps
                // further down use the dotted shape.
                line.setBackground(context.resources.getDrawable(R.color.lightBlue))

            } else {
                if (order.hasReschedule()){
                    // Position `size` is past the last index of `logs`, so it gets the fixed
                    // final-step text, dashes for date and time, an empty circle and no connector,
                    // and never reads a log.
                    if (position == size){
                        checkedIcon.setBackground(context.resources.getDrawable(R.drawable.unchecked_circle))

                        statusTextView.setText("Instalasi Selesai")
                        descriptionTextView.setText("Layanan Melvilia kamu sudah aktif. Selamat #PakeMelvilia")

                        dateTextView.setText("-")
                        timeTextView.setText("-")

                        line.visibility = View.GONE

                        checkedIcon.setBackground(context.resources.getDrawable(R.drawable.unchecked_circle))

                    } else {
                        // In this mode, position maps straight to `logs`. Date and time both come
                        // from the one `datetime` value in two formats, for example "dd MMM" for
                        // the date and "HH:mm" for the time.
                        var log = logs[position]

                        dateTextView.setText(DateUtils.toDisplayString(log!!.datetime, "dd MMM"))
                        timeTextView.setText(DateUtils.toDisplayString(log!!.datetime, "HH:mm"))
                        statusTextView.setText(log.statusDisplay)
                        descriptionTextView.setText(log.description)
                        line.setBackground(context.resources.getDrawable(R.color.lightBlue))
                    }
                } else {
                    // For row 0 this reads key -1, which is never stored, so it falls to the
                    // branch that clears `logIds`. For a later row whose row above has not been
                    // bound yet, neither branch runs, and the row starts from whatever the last
                    // bind left in `lastLogStatus` and `logIds`.
                    val above = rowStates[position - 1]
                    if (above != null) {
                        lastLogStatus = above.first
                        // Copied, so that adding ids for this row does not change the list saved
                        // for the row above, which a rebind of this row would read again.
                        logIds = ArrayList(above.second)
                    } else if (position == 0) {
                        logIds = ArrayList()
                    }
                    // Orders that need a visit run the longer chain OPEN, PAID,
                    // WAITING_FOR_INSTALATION, GO_TO_CUSTOMER_SITE, INSTALLATION and CLOSED, with
                    // RESCHEDULED steps that can loop back. Other orders run OPEN, PAID, CLOSED.
                    if (order.isRequireVisit()) {
                        if (position == 0) {
                            // Row 0 always stands for the OPEN step; this is set before the query,
                            // so the query and the chain for the next row both use it.
                            lastLogStatus = OrderLog.Status.OPEN

                            // Unlike later steps, this query does not exclude `logIds`, which
                            // row 0 starts empty.
                            val log = order.logs?.where()?.equalTo("status", lastLogStatus!!.ordinal)?.findFirst()
                            // The found id joins `logIds`, so no later step query, which excludes
                            // those ids, can show the same log again.
                            if (log != null) {
                                logIds.add(log.id)
                                if (log.status == OrderLog.Status.OPEN.ordinal) {
                                    dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                    timeTextView.text = log.time
                                    statusTextView.text = log.statusDisplay
                                    descriptionTextView.text = log.description
                                    line.background = context.resources.getDrawable(R.color.lightBlue)
                                    checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                }
                            } else {
                                // No OPEN log yet, so the row shows the fixed registration text
                                // with dashes, a dotted connector and an empty circle. The chain
                                // still moves on, because `lastLogStatus` is already OPEN.
                                dateTextView.text = "-"
                                timeTextView.text = "-"
                                statusTextView.text = "Registrasi Berhasil"
                                descriptionTextView.text = "Menunggu pembayaran"
                                line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            }
                        } else {
                            // Branches on the step reached by the row above and shows the step
                            // that follows it. For example, an above-row step of OPEN means this
                            // row shows PAID.
                            when (lastLogStatus) {
                                OrderLog.Status.OPEN -> {
                                    // Only PAID logs not already shown in earlier rows can match;
                                    // `findFirst` takes one of them or null.
                                    val log = order.logs?.where()?.equalTo("status", OrderLog.Status.PAID.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    if (log != null) {
                                        logIds.add(log.id)
                                        dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                        timeTextView.text = log.time
                                        statusTextView.text = log.statusDisplay
                                        descriptionTextView.text = log.description
                                        line.background = context.resources.getDrawable(R.color.lightBlue)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                    } else {
                                        dateTextView.text = "-"
                                        timeTextView.text = "-"
                                        statusTextView.text = "Pembayaran Berhasil"
                                        descriptionTextView.text = "Pembayaran telah dikonfirmasi"
                                        line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                                    }
                                    // The step advances even when no PAID log was found, so the
                                    // rows below keep following the chain and show placeholders
                                    // for the steps still pending.
                                    lastLogStatus = OrderLog.Status.PAID
                                }
                                OrderLog.Status.PAID -> {
                                    // After PAID comes the installation schedule; an unshown
                                    // WAITING_FOR_INSTALATION log fills the row, otherwise the
                                    // placeholder names the pending visit.
                                    val log = order.logs?.where()?.equalTo("status", OrderLog.Status.WAITING_FOR_INSTALATION.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    if (log != null) {
                                        logIds.add(log.id)
                                        dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                        timeTextView.text = log.time
                                        statusTextView.text = log.statusDisplay
                                        descriptionTextView.text = log.description
                                        line.background = context.resources.getDrawable(R.color.lightBlue)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                    } else {
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                        dateTextView.text = "-"
                                        timeTextView.text = "-"
                                        statusTextView.text = "Jadwal Instalasi"
                                        descriptionTextView.text = "Menunggu teknisi Melvilia melakukan instalasi ke lokasi ${Session.getPersonification(context)}"
                                        line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                    }
                                    lastLogStatus = OrderLog.Status.WAITING_FOR_INSTALATION
                                }
                                OrderLog.Status.WAITING_FOR_INSTALATION -> {
                                    // After the schedule, the next row may be either the visit
                                    // itself or a reschedule, so both unshown candidates are
                                    // fetched and one is chosen below.
                                    val goToCustomerSiteLog = order.logs?.where()?.equalTo("status", OrderLog.Status.GO_TO_CUSTOMER_SITE.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    val rescheduleLog = order.logs?.where()?.equalTo("status", OrderLog.Status.RESCHEDULED.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()

                                    // When both exist, the one with the earlier `datetime` is
                                    // shown first. For example, a visit at 10:00 and a reschedule
                                    // at 09:00 make `10:00 > 09:00` true, so RESCHEDULED is shown,
                                    // and the visit can come in a later row. When the two times
                                    // are equal, GO_TO_CUSTOMER_SITE wins.
                                    val logStatus = if (goToCustomerSiteLog != null && rescheduleLog != null) {
                                        if (goToCustomerSiteLog.datetime > rescheduleLog.datetime) {
                                            OrderLog.Status.RESCHEDULED
                                        } else {
                                            OrderLog.Status.GO_TO_CUSTOMER_SITE
                                        }
                                    } else if (goToCustomerSiteLog != null) {
                                        OrderLog.Status.GO_TO_CUSTOMER_SITE
                                    } else if (rescheduleLog != null) {
                                        OrderLog.Status.RESCHEDULED
                                    } else {
                                        // With neither log present, the row becomes the pending
                                        // GO_TO_CUSTOMER_SITE placeholder rather than a
                                        // reschedule.
                                        OrderLog.Status.GO_TO_CUSTOMER_SITE
                                    }

                                    when (logStatus) {
                                        OrderLog.Status.GO_TO_CUSTOMER_SITE -> {
                                            if (goToCustomerSiteLog != null) {
                                                logIds.add(goToCustomerSiteLog.id)
                                                dateTextView.text = DateUtils.toDisplayString(goToCustomerSiteLog.date, "dd MMM")
                                                timeTextView.text = goToCustomerSiteLog.time
                                                statusTextView.text = goToCustomerSiteLog.statusDisplay
                                                descriptionTextView.text = goToCustomerSiteLog.description
                                                line.background = context.resources.getDrawable(R.color.lightBlue)
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)

                                                // The tracking button is considered only while the
                                                // order itself is in GO_TO_CUSTOMER_SITE. Outside
                                                // that status the button stays hidden.
                                                if (order.status == Order.Status.GO_TO_CUSTOMER_SITE.ordinal) {
                                                    if (order.engineerIsAvailable()) {
                                                        if (order.getGoToCustomerSiteLog()!! == goToCustomerSiteLog) {
                                                            engineerButton.visibility = View.VISIBLE
                                                            bodyLayout.layoutParams.height = 350
                                                        } else {
                                                            engineerButton.visibility = View.GONE
                                                        }
                                                    } else {
                                                        engineerButton.visibility = View.GONE
                                                    }
                                                }
                                            } else {
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                                dateTextView.text = "-"
                                                timeTextView.text = "-"
                                                statusTextView.text = "Instalasi Segera Dilakukan"
                                                descriptionTextView.text = "Teknisi Melvilia sedang menuju ke lokasi ${Session.getPersonification(context)} untuk instalasi"
                                                line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                            }
                                            // Set whether or not a log was found, so the row below
                                            // always looks for INSTALLATION or another reschedule
                                            // next.
                                            lastLogStatus = OrderLog.Status.GO_TO_CUSTOMER_SITE
                                        }
                                        OrderLog.Status.RESCHEDULED -> {
                                            // RESCHEDULED is chosen above only when
                                            // `rescheduleLog` is non-null, so the `!!` here relies
                                            // on that choice.
                                            logIds.add(rescheduleLog!!.id)
                                            dateTextView.text = DateUtils.toDisplayString(rescheduleLog.date, "dd MMM")
                                            timeTextView.text = rescheduleLog.time
                                            statusTextView.text = rescheduleLog.statusDisplay
                                            descriptionTextView.text = rescheduleLog.description
                                            line.background = context.resources.getDrawable(R.color.lightBlue)
                                            checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                            lastLogStatus = OrderLog.Status.RESCHEDULED
                                        }
                                        else -> {}
                                    }
                                }
                                OrderLog.Status.GO_TO_CUSTOMER_SITE -> {
                                    // Same earlier-time choice as the visit step: an unshown
                                    // INSTALLATION log against an unshown RESCHEDULED log. The
                                    // rescheduled row then leads back through the RESCHEDULED
                                    // branch below.
                                    val installationLog = order.logs?.where()?.equalTo("status", OrderLog.Status.INSTALLATION.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    val rescheduleLog = order.logs?.where()?.equalTo("status", OrderLog.Status.RESCHEDULED.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()

                                    val logStatus = if (installationLog != null && rescheduleLog != null) {
                                        if (installationLog.datetime > rescheduleLog.datetime) {
                                            OrderLog.Status.RESCHEDULED
                                        } else {
                                            OrderLog.Status.INSTALLATION
                                        }
                                    } else if (installationLog != null) {
                                        OrderLog.Status.INSTALLATION
                                    } else if (rescheduleLog != null) {
                                        OrderLog.Status.RESCHEDULED
                                    } else {
                                        // With neither log present, the row becomes the pending
                                        // installation placeholder.
                                        OrderLog.Status.INSTALLATION
                                    }

                                    when (logStatus) {
                                        OrderLog.Status.INSTALLATION -> {
                                            if (installationLog != null) {
                                                logIds.add(installationLog.id)
                                                dateTextView.text = DateUtils.toDisplayString(installationLog.date, "dd MMM")
                                                timeTextView.text = installationLog.time
                                                statusTextView.text = installationLog.statusDisplay
                                                descriptionTextView.text = installationLog.description
                                                line.background = context.resources.getDrawable(R.color.lightBlue)
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                            } else {
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                                dateTextView.text = "-"
                                                timeTextView.text = "-"
                                                statusTextView.text = "Proses Instalasi"
                                                descriptionTextView.text = "Teknisi Melvilia melakukan instalasi di lokasi ${Session.getPersonification(context)}"
                                                line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                            }
                                            lastLogStatus = OrderLog.Status.INSTALLATION
                                        }
                                        OrderLog.Status.RESCHEDULED -> {
                                            logIds.add(rescheduleLog!!.id)
                                            dateTextView.text = DateUtils.toDisplayString(rescheduleLog.date, "dd MMM")
                                            timeTextView.text = rescheduleLog.time
                                            statusTextView.text = rescheduleLog.statusDisplay
                                            descriptionTextView.text = rescheduleLog.description
                                            line.background = context.resources.getDrawable(R.color.lightBlue)
                                            checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                            lastLogStatus = OrderLog.Status.RESCHEDULED
                                        }
                                        else -> {}
                                    }
                                }
                                OrderLog.Status.RESCHEDULED -> {
                                    // After a reschedule the chain returns to the schedule step,
                                    // looking for another WAITING_FOR_INSTALATION log not yet
                                    // shown (held in `installationLog`) or a further reschedule.
                                    // For example, with logs WAITING at t1, RESCHEDULED at t2,
                                    // WAITING at t3 and then a visit, rows go WAITING t1,
                                    // RESCHEDULED t2, WAITING t3, visit. The t1 schedule is
                                    // skipped at the fourth row because its id is already in
                                    // `logIds`.
                                    val installationLog = order.logs?.where()?.equalTo("status", OrderLog.Status.WAITING_FOR_INSTALATION.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    val rescheduleLog = order.logs?.where()?.equalTo("status", OrderLog.Status.RESCHEDULED.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()

                                    // The same earlier-time rule as above: if the schedule log is
                                    // later than the reschedule log, the reschedule is shown
                                    // first; on equal times, the schedule wins.
                                    val logStatus = if (installationLog != null && rescheduleLog != null) {
                                        if (installationLog.datetime > rescheduleLog.datetime) {
                                            OrderLog.Status.RESCHEDULED
                                        } else {
                                            OrderLog.Status.WAITING_FOR_INSTALATION
                                        }
                                    } else if (installationLog != null) {
                                        OrderLog.Status.WAITING_FOR_INSTALATION
                                    } else if (rescheduleLog != null) {
                                        OrderLog.Status.RESCHEDULED
                                    } else {
                                        OrderLog.Status.WAITING_FOR_INSTALATION
                                    }

                                    when (logStatus) {
                                        OrderLog.Status.WAITING_FOR_INSTALATION -> {
                                            if (installationLog != null) {
                                                logIds.add(installationLog.id)
                                                dateTextView.text = DateUtils.toDisplayString(installationLog.date, "dd MMM")
                                                timeTextView.text = installationLog.time
                                                statusTextView.text = installationLog.statusDisplay
                                                descriptionTextView.text = installationLog.description
                                                line.background = context.resources.getDrawable(R.color.lightBlue)
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                            } else {
                                                checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                                dateTextView.text = "-"
                                                timeTextView.text = "-"
                                                statusTextView.text = "Jadwal Instalasi"
                                                descriptionTextView.text = "Menunggu teknisi Melvilia melakukan instalasi ke lokasi ${Session.getPersonification(context)}"
                                                line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                            }
                                            lastLogStatus = OrderLog.Status.WAITING_FOR_INSTALATION
                                        }
                                        OrderLog.Status.RESCHEDULED -> {
                                            logIds.add(rescheduleLog!!.id)
                                            dateTextView.text = DateUtils.toDisplayString(rescheduleLog.date, "dd MMM")
                                            timeTextView.text = rescheduleLog.time
                                            statusTextView.text = rescheduleLog.statusDisplay
                                            descriptionTextView.text = rescheduleLog.description
                                            line.background = context.resources.getDrawable(R.color.lightBlue)
                                            checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                            lastLogStatus = OrderLog.Status.RESCHEDULED
                                        }
                                        else -> {}
                                    }
                                }
                                else -> {
                                    // Any other step reaches here: INSTALLATION, CLOSED, or null
                                    // when `lastLogStatus` was never set. The row shows an unshown
                                    // CLOSED log, or the fixed completion placeholder if there is
                                    // none.
                                    val log = order.logs?.where()?.equalTo("status", OrderLog.Status.CLOSED.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    if (log != null) {
                                        logIds.add(log.id)
                                        dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                        timeTextView.text = log.time
                                        statusTextView.text = log.statusDisplay
                                        descriptionTextView.text = log.description
                                        line.background = context.resources.getDrawable(R.color.lightBlue)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                    } else {
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                        dateTextView.text = "-"
                                        timeTextView.text = "-"
                                        statusTextView.text = "Instalasi Selesai"
                                        descriptionTextView.text = "Layanan Melvilia ${Session.getPersonification(context)} sudah aktif. Selamat #PakeMelvilia"
                                        line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                    }
                                    // CLOSED leads back to this same branch, so any further rows
                                    // keep looking for CLOSED logs not yet shown, and show the
                                    // completion placeholder once none are left.
                                    lastLogStatus = OrderLog.Status.CLOSED
                                }
                            }
                        }

                    } else {
                        if (position == 0) {
                            // Same first step as the visit chain, but here `lastLogStatus` is set
                            // to OPEN only after the row has been filled.
                            val log = order.logs?.where()?.equalTo("status", OrderLog.Status.OPEN.ordinal)?.findFirst()
                            if (log != null) {
                                logIds.add(log.id)
                                if (log.status == OrderLog.Status.OPEN.ordinal) {
                                    dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                    timeTextView.text = log.time
                                    statusTextView.text = log.statusDisplay
                                    descriptionTextView.text = log.description
                                    line.background = context.resources.getDrawable(R.color.lightBlue)
                                    checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                }
                            } else {
                                dateTextView.text = "-"
                                timeTextView.text = "-"
                                statusTextView.text = "Registrasi Berhasil"
                                descriptionTextView.text = "Menunggu pembayaran"
                                line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            }
                            lastLogStatus = OrderLog.Status.OPEN
                        } else {
                            // The shorter chain skips the installation steps: an above-row step of
                            // PAID makes this row the final CLOSED step. A `lastLogStatus` of
                            // CLOSED or any other value matches no branch, and the row is left as
                            // the checks above set it.
                            when (lastLogStatus) {
                                OrderLog.Status.OPEN -> {
                                    val log = order.logs?.where()?.equalTo("status", OrderLog.Status.PAID.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    if (log != null) {
                                        logIds.add(log.id)
                                        dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                        timeTextView.text = log.time
                                        statusTextView.text = log.statusDisplay
                                        descriptionTextView.text = log.description
                                        line.background = context.resources.getDrawable(R.color.lightBlue)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                    } else {
                                        dateTextView.text = "-"
                                        timeTextView.text = "-"
                                        statusTextView.text = "Pembayaran Berhasil"
                                        descriptionTextView.text = "Pembayaran telah dikonfirmasi"
                                        line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                                    }
                                    lastLogStatus = OrderLog.Status.PAID
                                }
                                OrderLog.Status.PAID -> {
                                    // Without a visit, the step after payment is completion, so
                                    // this looks for an unshown CLOSED log.
                                    val log = order.logs?.where()?.equalTo("status", OrderLog.Status.CLOSED.ordinal)?.not()?.`in`("id", logIds.toTypedArray())?.findFirst()
                                    if (log != null) {
                                        logIds.add(log.id)
                                        dateTextView.text = DateUtils.toDisplayString(log.date, "dd MMM")
                                        timeTextView.text = log.time
                                        statusTextView.text = log.statusDisplay
                                        descriptionTextView.text = log.description
                                        line.background = context.resources.getDrawable(R.color.lightBlue)
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                                    } else {
                                        checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)

                                        dateTextView.text = "-"
                                        timeTextView.text = "-"
                                        statusTextView.text = "Instalasi Selesai"
                                        descriptionTextView.text = "Layanan Melvilia ${Session.getPersonification(context)} sudah aktif. Selamat #PakeMelvilia"
                                        line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                                    }
                                    lastLogStatus = OrderLog.Status.CLOSED
                                }
                                else -> {}
                            }
                        }
                    }
                    // Saves a copy of this row's step and shown ids under its position, so the row
                    // below, even when bound much later or bound again, starts from this row's
                    // result, and further changes to `logIds` do not reach the saved entry.
                    rowStates[position] = Pair(lastLogStatus, ArrayList(logIds))
                }
            }

            // Hides the connector under the last row. For example, size 5 without a reschedule
            // hides it at position 4; with a reschedule there are 6 rows, and position 5 hides it.
            // Every other row sets it visible again, since a recycled view may have had it hidden.
            if ((position == size - 1 && !order.hasReschedule()) || (order.hasReschedule() && position == size)) {
                line.visibility = View.GONE
            } else {
                line.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The step shown by the row being bound. Before a row reads it, it is set from `rowStates` of
     * the row above.
     */
    var lastLogStatus: OrderLog.Status? = null

    /**
     * Holds the eight child views of a `log_item` row, found once when the holder is created, so
     * each bind only sets text, backgrounds, visibility and layout height on them. Being an inner
     * class, it can reach the adapter's members, though the binding itself happens in
     * `onBindViewHolder`.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val dateTextView: TextView
        val timeTextView: TextView
        val statusTextView: TextView
        val descriptionTextView: TextView
        val line: View
        val checkedIcon: ImageView
        val engineerButton: MelviliaButtonLayout
        val bodyLayout: ConstraintLayout

        init {
            dateTextView = view.findViewById(R.id.logDateTextView)
            timeTextView = view.findViewById(R.id.logTimeTextView)
            statusTextView = view.findViewById(R.id.logStatusTextView)
            descriptionTextView = view.findViewById(R.id.logDescTextView)
            line = view.findViewById(R.id.view1)
            checkedIcon = view.findViewById(R.id.isCheckedIcon)
            // The tracking button is hidden at the start of each bind and shown only by the
            // visit-step check in `onBindViewHolder`.
            engineerButton = view.findViewById(R.id.engineerTrackingButton)
            // The body layout is the view whose height changes between wrap-content and the fixed
            // 350 px used when the tracking button is visible.
            bodyLayout = view.findViewById(R.id.logBodyLayout)
        }
    }
}
