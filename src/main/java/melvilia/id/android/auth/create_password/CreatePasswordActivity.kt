/*
 * Lets a user set a password for an account described by a server response, then signs them in and
 * opens the main screen. instantiate keeps that response JSON in the companion and starts this
 * screen with the username as an intent extra. onCreate builds the loading dialog and a
 * CreatePasswordPresenter that takes this activity as its View. nextOnClick checks the password
 * locally, shows the dialog and passes the username, the accountNumber from the response and the
 * password to the presenter. One of the three View callbacks then closes the dialog. Because data
 * lives in the companion, each instantiate call replaces it for every instance.
 */
package melvilia.id.android.auth.create_password

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog

import com.androidnetworking.error.ANError

import kotlinx.android.synthetic.main.activity_create_password.*

import org.json.JSONObject

class CreatePasswordActivity : AppCompatActivity(), CreatePasswordPresenter.View {

    lateinit var loadingDialog: LoadingDialog
    lateinit var presenter: CreatePasswordPresenter
    /**
     * Tracks which transformation showPasswordOnClick last applied. It starts false and flips on
     * each tap.
     */
    var passwordIsVisible = false

    companion object {
        /**
         * Set only by instantiate; a screen opened without it (as after the process was killed)
         * closes itself, so nextOnClick and onSuccessfulCreatePassword can read it.
         */
        lateinit var data: JSONObject

        fun hasData() = ::data.isInitialized

        fun instantiate(context: Context, username: String, jsonObject: JSONObject) {
            data = jsonObject
            val intent = Intent(context, CreatePasswordActivity::class.java).apply {
                putExtra("username", username)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_create_password)

        loadingDialog = LoadingDialog(this)
        presenter = CreatePasswordPresenter(this)

        // Swaps the field's icon on each edit. Non-empty text shows ic_show_password and empty
        // text shows ic_ic_password.
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    passwordIcon.setImageResource(R.drawable.ic_show_password)
                } else {
                    passwordIcon.setImageResource(R.drawable.ic_ic_password)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun nextOnClick(view: View) {
        val password = passwordEditText.text

        // An invalid password stops here before any network call, so the loading dialog is never
        // shown and needs no dismissal.
        if (!Utils.isValidPassword(password.toString())) {
            Alert.dialog(this, "Password minimal 8 karakter dan terdiri dari huruf besar, angka, dan huruf")
            return
        }

        // Each of the presenter's callbacks below calls dismissIfNeeded, so the dialog closes on
        // every outcome of the request.
        loadingDialog.show()

        val username = intent.getStringExtra("username")
        // accountNumber sits inside the responseObject nested in the JSON stored by instantiate.
        val accountNumber = data.getJSONObject("responseObject").getString("accountNumber")
        presenter.createPassword(username, accountNumber, passwordEditText.text.toString())
    }

    fun showPasswordOnClick(view: View) {
        if (passwordIsVisible) {
            passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text in both branches.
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

    // CreatePasswordPresenter.View implementation

    override fun onSuccessfulCreatePassword() {
        loadingDialog.dismissIfNeeded()
        // The session is built from the same stored response that supplied the account number.
        Session.bootstrap(this, data)

        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back from
            // MainActivity cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    override fun onMelviliaError(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        API.handleMelviliaError(this, response)
    }

    override fun onFailed(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }
}
