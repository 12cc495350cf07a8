/*
 * Lets a signed-in user change their password. Each of the three password fields has its own
 * show/hide toggle. The save handler checks the inputs in a fixed order and stops at the first
 * failure, showing an error under the matching field. When every check passes, it builds a JSON
 * body with the account number, a user name picked by user type and segment, and both passwords
 * run through AESEncryption, then posts it while a LoadingDialog is shown. The handlers rely on
 * onCreate having set up preferences and loadingDialog.
 */
package melvilia.id.android.auth

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.AESEncryption
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance.lineBusinessType

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import kotlinx.android.synthetic.main.activity_change_password.*

import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Each flag records whether its field currently shows plain text. All three start false,
     * matching masked fields, and only the field's own toggle handler flips them.
     */
    var passwordIsVisible: Boolean = false
    var confirmationPasswordIsVisible: Boolean = false
    var oldPasswordIsVisible: Boolean = false

    /**
     * Both are lateinit and assigned in onCreate, so reading them before onCreate has run throws.
     */
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        preferences = Preferences(this)
        loadingDialog = LoadingDialog(this)

        // tampilkan button kembali sesuai dengan usertype
        if (Session.getUserType(this) == lineBusinessType.HOME) {
            icBack.setBackgroundResource(R.drawable.ic_back_orange)
        } else {
            icBack.setBackgroundResource(R.drawable.ic_back_blue)
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun showPasswordOnClick(view: View) {
        // When the field is visible, masking is put back and the show-password icon returns.
        // Otherwise plain text is shown with the eye-slash icon. Moving the selection to the text
        // length keeps the cursor at the end after the transformation changes.
        if (passwordIsVisible) {
            passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordEditText.setSelection(passwordEditText.text.length)
            passwordIcon.setImageResource(R.drawable.ic_show_password)
            passwordIsVisible = false
        } else {
            passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordEditText.setSelection(passwordEditText.text.length)
            passwordIcon.setImageResource(R.drawable.ic_eye_slash)
            passwordIsVisible = true
        }
    }

    /**
     * Same toggle pattern as the new password field, tracked by its own flag.
     */
    fun showConfirmationPasswordOnClick(view: View) {
        if (confirmationPasswordIsVisible) {
            passwordConfirmationEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordConfirmationEditText.setSelection(passwordConfirmationEditText.text.length)
            passwordConfirmationIcon.setImageResource(R.drawable.ic_show_password)
            confirmationPasswordIsVisible = false
        } else {
            passwordConfirmationEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordConfirmationEditText.setSelection(passwordConfirmationEditText.text.length)
            passwordConfirmationIcon.setImageResource(R.drawable.ic_eye_slash)
            confirmationPasswordIsVisible = true
        }
    }

    /**
     * Same toggle pattern again, for the old password field.
     */
    fun showOldPasswordOnClick(view: View) {
        if (oldPasswordIsVisible) {
            oldPasswordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            oldPasswordEditText.setSelection(oldPasswordEditText.text.length)
            oldPasswordIcon.setImageResource(R.drawable.ic_show_password)
            oldPasswordIsVisible = false
        } else {
            oldPasswordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            oldPasswordEditText.setSelection(oldPasswordEditText.text.length)
            oldPasswordIcon.setImageResource(R.drawable.ic_eye_slash)
            oldPasswordIsVisible = true
        }
    }

    fun saveOnClick(view: View) {
        // Errors from the previous attempt are cleared first, so only the failure found by this
        // attempt is shown.
        oldPasswordWrapper.setErrorEnabled(false)
        newPasswordWrapper.setErrorEnabled(false)
        confirmPasswordWrapper.setErrorEnabled(false)

        // The checks run in this order: old empty, new empty, new format, confirmation empty, new
        // equal to old, new differing from confirmation. For example, if the new password equals
        // the old one and the confirmation also differs, only the same-as-old error appears,
        // because that check runs first.
        if (!Validator.validateNotEmpty(oldPasswordEditText)) {
            oldPasswordWrapper.setError("Password lama harus diisi")
            return
        }

        if (!Validator.validateNotEmpty(passwordEditText)) {
            newPasswordWrapper.setError("Password baru harus diisi")
            return
        }

        if (!Utils.isValidPassword(passwordEditText.text.toString())) {
            newPasswordWrapper.setError("Password minimal 8 karakter dan terdiri dari huruf besar, angka, dan huruf")
            return
        }

        if (!Validator.validateNotEmpty(passwordConfirmationEditText)) {
            confirmPasswordWrapper.setError("Konfirmasi password baru harus diisi")
            return
        }

        // This is a plain string comparison, so it is case-sensitive.
        if (passwordEditText.text.toString() == oldPasswordEditText.text.toString()) {
            newPasswordWrapper.setError("Password baru tidak boleh sama dengan password lama")
            return
        }

        if (passwordEditText.text.toString() != passwordConfirmationEditText.text.toString()) {
            confirmPasswordWrapper.setError("Password baru tidak cocok")
            return
        }

        val params = JSONObject()
        params.put("accountNumber", Session.getAccountNumber(preferences))

        // HOME users send mobileNumber as the user name, and so do METRONET users whose
        // customerSegment is exactly "Retail". Everyone else sends the account number, for example
        // a METRONET account with any other segment.
        if (Session.getUserType(this) == lineBusinessType.HOME) {
            params.put("userName", preferences.getString("mobileNumber"))
        } else if (Session.getUserType(this) == lineBusinessType.METRONET && preferences.getString("customerSegment") == "Retail") {
            params.put("userName", preferences.getString("mobileNumber"))
        }  else {
            params.put("userName", Session.getAccountNumber(preferences))
        }
        // Each password is encrypted on its own, and only the encrypted values go into the request
        // body.
        params.put("oldPassword", AESEncryption.encrypt(oldPasswordEditText.text.toString()))
        params.put("password", AESEncryption.encrypt(passwordEditText.text.toString()))
        params.put("reason", "Change Password")
        params.put("reqType", "resetPassword")

        // The dialog is shown before the request, and both callbacks dismiss it before doing
        // anything else.
        loadingDialog.show()
        API.createPostRequest(this, "islrest/rest/WebOperationsRestService/resetPasswordForCustomerAccount", params).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                loadingDialog.dismissIfNeeded()
                // On success a toast is shown and the activity closes. A response that reaches
                // onResponse but does not count as successful is passed to handleMelviliaError,
                // and the screen stays open so the user can retry.
                if (API.callIsSuccesful(response)) {
                    Toast.makeText(this@ChangePasswordActivity, "Password sukses diperbarui", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    API.handleMelviliaError(this@ChangePasswordActivity, response)
                }
            }

            override fun onError(anError: ANError) {
                loadingDialog.dismissIfNeeded()

                // the error body may be missing or not JSON (e.g. no connection)
                val errorJson = try {
                    JSONObject(anError.errorBody)
                } catch (e: Exception) {
                    null
                }

                // A failed response whose body has success false and code "401" is taken to mean
                // the old password was wrong, so the message goes under the old password field.
                // Only the wording differs by user type. Any other failure, a body without these
                // fields too, falls through to the generic handler.
                if (errorJson != null && !errorJson.optBoolean("success", true) && errorJson.optString("code") == "401") {
                    if (Session.getUserType(this@ChangePasswordActivity) == lineBusinessType.HOME)
                        oldPasswordWrapper.setError("Password lama yang Kamu masukan Salah")
                    else
                        oldPasswordWrapper.setError("Password lama yang Anda masukan Salah")
                    // Returning here keeps the generic handler below from also reporting this
                    // failure.
                    return
                }

                API.handleErrorResponse(this@ChangePasswordActivity, anError)
            }

        })
    }

}
