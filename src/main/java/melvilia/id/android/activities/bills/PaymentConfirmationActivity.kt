/*
 * Collects the sender bank, destination bank and receipt photo in three nullable fields, each
 * filled by a screen started for a result and sorted by request code in onActivityResult. Every
 * change calls setupUI, which redraws the labels and the receipt preview from those fields.
 * sendOnClick checks the three fields in order, reads the receipt file, posts the confirmation to
 * payment/confirmation and closes the screen on success.
 */
package melvilia.id.android.activities.bills

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import kotlinx.android.synthetic.main.activity_payment_confirmation.*

import org.json.JSONObject

/**
 * Confirms a manual bank transfer: the sender and destination banks (BankSelectionActivity) and a
 * photo of the transfer receipt (changed or deleted through ImageOptionDialog), sent with the
 * amount passed by the bill or order screen.
 */
class PaymentConfirmationActivity : AppCompatActivity(), ImageOptionDialog.ImageOptionListener {

    /**
     * Request codes for the two bank screens and the image picker; they must differ for
     * onActivityResult to tell the results apart.
     */
    val BANK_FROM = 1
    val BANK_TO = 2
    val PICK_IMAGE = 3

    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog
    /**
     * The "amount" extra, or 0.0 when it is missing; it is shown and sent unchanged.
     */
    var amount = 0.0
    var bankFrom: String? = null
    var bankTo: String? = null
    /**
     * Only the content URI is kept; the file is opened again in setupUI and in sendOnClick.
     */
    var receiptUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_confirmation)

        preferences = Preferences(this)
        loadingDialog = LoadingDialog(this)
        amount = intent.getDoubleExtra("amount", 0.0)

        setupUI()
    }

    fun setupUI() {
        amountTextView.text = "Rp " + Utils.addThousandSeparator(amount)
        // A bank that is not chosen yet shows the "Pilih Bank" prompt.
        bankFromTextView.text = bankFrom ?: "Pilih Bank"
        bankToTextView.text = bankTo ?: "Pilih Bank"

        if (receiptUri != null) {
            // Decoded from the picked file's stream, the same bytes sendOnClick sends.
            receiptImageView.setImageBitmap(contentResolver.openInputStream(receiptUri!!)?.use { BitmapFactory.decodeStream(it) })
            receiptImageView.visibility = View.VISIBLE
            receiptTextView.text = "Ketuk untuk ganti atau hapus foto"
        } else {
            receiptImageView.setImageDrawable(null)
            receiptImageView.visibility = View.GONE
            receiptTextView.text = "Pilih Foto"
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun bankFromOnClick(view: View) {
        val intent = Intent(this, BankSelectionActivity::class.java)
        // Both banks use the same selection screen, told apart by the "bankTo" flag and the
        // request code; the choice comes back as "bankSelection".
        intent.putExtra("bankTo", false)
        startActivityForResult(intent, BANK_FROM)
    }

    fun bankToOnClick(view: View) {
        val intent = Intent(this, BankSelectionActivity::class.java)
        intent.putExtra("bankTo", true)
        startActivityForResult(intent, BANK_TO)
    }

    /**
     * Without a receipt the picker opens at once; with one, the user chooses to change or delete
     * it.
     */
    fun receiptOnClick(view: View) {
        if (receiptUri == null) {
            pickImage()
        } else {
            val dialog = ImageOptionDialog.instantiate(this)
            dialog.show(supportFragmentManager, dialog.tag)
        }
    }

    override fun onSelected(option: ImageOptionDialog.Option) {
        when (option) {
            ImageOptionDialog.Option.CHANGE_IMAGE -> pickImage()
            ImageOptionDialog.Option.DELETE_IMAGE -> {
                receiptUri = null
                setupUI()
            }
        }
    }

    fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled screen changes nothing. An OK result with no extra or data sets that field
        // to null, which brings back its prompt.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                BANK_FROM -> bankFrom = data?.getStringExtra("bankSelection")
                BANK_TO -> bankTo = data?.getStringExtra("bankSelection")
                PICK_IMAGE -> receiptUri = data?.data
            }
            setupUI()
        }
    }

    /**
     * Checks run in a fixed order, sender bank, destination bank, then receipt; the first missing
     * one shows a dialog and nothing is sent.
     */
    fun sendOnClick(view: View) {
        if (bankFrom == null) {
            Alert.dialog(this, "Silakan pilih bank pengirim.")
            return
        }
        if (bankTo == null) {
            Alert.dialog(this, "Silakan pilih bank tujuan.")
            return
        }
        if (receiptUri == null) {
            Alert.dialog(this, "Silakan pilih foto bukti transfer.")
            return
        }

        // The receipt travels as Base64 text of the picked file's bytes.
        val image = contentResolver.openInputStream(receiptUri!!)!!.use { it.readBytes() }

        val json = JSONObject()
        json.put("billing_account", Session.getBillingAccountNumber(preferences))
        json.put("amount", amount)
        json.put("bank_from", bankFrom)
        json.put("bank_to", bankTo)
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        json.put("receipt_image", Base64.encodeToString(image, Base64.NO_WRAP))

        // Shown only after the body is built, so a failed check above never leaves it open; both
        // callbacks dismiss it.
        loadingDialog.show()
        API.createPostRequest(this, "payment/confirmation", json).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                loadingDialog.dismissIfNeeded()
                // On failure the screen stays open with its choices, so the user can send again.
                if (API.callIsSuccesful(response)) {
                    Toast.makeText(this@PaymentConfirmationActivity, "Konfirmasi pembayaran sudah Kami terima.", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    API.handleMelviliaError(this@PaymentConfirmationActivity, response)
                }
            }

            override fun onError(anError: ANError) {
                loadingDialog.dismissIfNeeded()
                API.handleErrorResponse(this@PaymentConfirmationActivity, anError)
            }
        })
    }
}
