/*
 * Stores invoice records in Realm, built either from an Order or from an Inquiry and Offer. An
 * Order gives a regular billing that is always active. An Inquiry gives an open subscription
 * billing whose due date comes from the active service instance, and which is active only when
 * today falls inside a window around that date. Payment status, type and order type are stored as
 * enum ordinals, and the companion queries compare against those ordinals. The two builder methods
 * do not write to Realm, so the caller must persist what they return.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Calendar
import java.util.Date

/**
 * Billing model class. Use this class for user billing (invoice).
 *
 * @property id                 Id of billing (can be inquiry or order)
 * @property amount             Charge amount.
 * @property tax                Tax amount.
 * @property packageName        Package name.
 * @property totalAmount        Total amount.
 * @property paymentStatus      Payment status, ordinal of PAYMENT_STATUS.
 * @property type               Billing type, ordinal of TYPE.
 * @property stampDuty          Stamp duty.
 * @property currentPeriod      Current period.
 * @property nextPeriod         Next period.
 * @property qty                Quantity.
 * @property isActive           Is active.
 * @property dueDate            Due date.
 * @property date               Date of billing.
 * @property orderType          Order type.
 */
open class Billing : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var amount: Double = 0.0
    var tax: Double = 0.0
    var packageName: String = ""
    var totalAmount: Double = 0.0
    /**
     * Holds a PAYMENT_STATUS ordinal, so reordering that enum changes what stored values and the
     * renewal query mean.
     */
    var paymentStatus = PAYMENT_STATUS.NULL.ordinal
    var type = TYPE.NULL.ordinal
    var stampDuty: Double = 0.0
    var currentPeriod: Date? = null
    var nextPeriod: Date? = null
    var qty: Int = 0
    var isActive: Boolean = false
    var dueDate: Date? = null
    var date: Date? = null
    /**
     * Holds an ORDER_TYPE ordinal; fromOrder copies order.type into it unchanged.
     */
    var orderType: Int = ORDER_TYPE.NULL.ordinal

    init {
        id = ""
        packageName = ""
    }

    /**
     * Each constant carries a display label, which getValue returns; only the ordinal is
     * persisted.
     */
    enum class ORDER_TYPE (private val value: String) {
        NULL("null"),
        REGISTRATION("Registration"),
        CHANGE_PLAN("Change Package"),
        ADD_ON_SUBSCRIPTION("Add-on Subscription"),
        STATUS_CHANGE("Status Change"),
        RESUME("Resume"),
        MODIFY_ORDER("Modify Order"),
        TERMINATION("Termination"),
        CANCEL_ORDER("Cancel Order"),
        ADDON("Add On"),
        RELOCATION("Relocation"),
        RENEWAL("Renewal")
        ;
        fun getValue() = value
    }

    enum class PAYMENT_STATUS(private val value: String) {
        NULL("null"),
        OPEN("Open"),
        PAID("Paid"),
        CLOSED("Closed");

        fun getValue() = value
    }

    /**
     * Only ordinals of TYPE are used; the string given to each constant is not kept as a property.
     */
    enum class TYPE(value: String) {
        NULL("null"),
        REGULAR("Regular"),
        SUBSCRIPTION("Subscription")
    }

    companion object {

        /**
         * Looks up the billing by exact primary key in the default Realm and returns null when
         * none matches.
         */
        fun get(id: String): Billing? {
            return Realm.getDefaultInstance().where(Billing::class.java).equalTo("id", id).findFirst()
        }

        /**
         * Returns the first stored billing that matches all three filters (active, subscription
         * and open), or null if none does.
         */
        fun getNextRenewalBilling(): Billing? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Billing::class.java).equalTo("isActive", true)
                    .equalTo("type", TYPE.SUBSCRIPTION.ordinal)
                    .equalTo("paymentStatus", PAYMENT_STATUS.OPEN.ordinal)
                    .findFirst()
        }

        fun fromOrder(order: Order): Billing {
            val billing = Billing()
            with(billing) {
                this.id = order.number
                this.stampDuty = order.stampDuty
                this.amount = order.amount
                this.tax = order.tax
                this.packageName = order.serviceName
                this.totalAmount = order.totalAmount
                // order.status is stored unchanged in the field that getNextRenewalBilling
                // compares with PAYMENT_STATUS ordinals.
                this.paymentStatus = order.status
                this.dueDate = order.dueDate
                this.type = TYPE.REGULAR.ordinal
                this.qty = order.qty
                this.isActive = true
                this.date = order.date
                this.orderType = order.type
            }
            return billing
        }

        /**
         * Builds an open subscription billing; isActive stays false unless today is inside the
         * window computed below.
         */
        fun fromInquiry(inquiry: Inquiry, offer: Offer): Billing {
            val billing = Billing()
            with(billing) {
                this.id = inquiry.id
                this.stampDuty = inquiry.stampAmount
                this.amount = inquiry.subTotalAmount
                this.tax = inquiry.taxAmount
                this.packageName = offer.packageName
                this.totalAmount = inquiry.totalAmount
                this.paymentStatus = PAYMENT_STATUS.OPEN.ordinal
                this.type = TYPE.SUBSCRIPTION.ordinal
                // Throws NullPointerException when there is no active service instance or it has
                // no plan expiry date.
                this.dueDate = ServiceInstance.getActive()?.planExpiryDate ?: throw NullPointerException()

                // For a due date on day 30, the window runs from day 16 to day 50.
                val today = DateUtils.today
                // Active from 14 days before the due date until 20 days after it
                val startActiveCalendar = Calendar.getInstance().apply {
                    time = this@with.dueDate
                    add(Calendar.DATE, -14)
                }
                val endActiveCalendar = Calendar.getInstance().apply {
                    time = this@with.dueDate
                    add(Calendar.DATE, 20)
                }

                // A null conversion result aborts the build with NullPointerException instead of
                // comparing against a missing date.
                val startActiveDate = DateUtils.fromCalendar(startActiveCalendar) ?: throw NullPointerException()
                val endActiveDate = DateUtils.fromCalendar(endActiveCalendar) ?: throw NullPointerException()

                // Both bounds are inclusive, so the first and last day of the window still count
                // as active.
                if (today >= startActiveDate && today <= endActiveDate)
                    this.isActive = true
            }

            return billing
        }

    }
}
