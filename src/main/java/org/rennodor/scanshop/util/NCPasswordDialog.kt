/*
 * A numeric password dialog whose layout binding receives this instance through its dialog
 * variable, so digits reach the field through appendDigit and deleteLastDigit. verifyPassword
 * salts the digits, hashes them to SHA-256 hex and leaves the decision to the listener. The dialog
 * closes only when the listener accepts the hash; otherwise the input is cleared and a
 * wrong-password message replaces it. The views exist only after onCreate, which the first show
 * call runs.
 */
package org.rennodor.scanshop.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import java.security.MessageDigest
import org.rennodor.scanshop.databinding.DialogNcPasswordBinding
import org.rennodor.scanshop.my.R

class NCPasswordDialog(context: Context, private val listener: NCPasswordDialogListener) :
    Dialog(context) {

    private lateinit var dataBinding: DialogNcPasswordBinding
    /**
     * Set by findViewById in onCreate and null until then, so the ?. calls do nothing before the
     * dialog is first shown.
     */
    private var passwordInput: TextView? = null
    private var passwordWrong: TextView? = null

    fun deleteLastDigit() {
        // dropLast on empty text gives empty text, so deleting with nothing entered is harmless;
        // the !! throws if this is called before onCreate.
        val shortened = passwordInput!!.text.dropLast(1)
        passwordInput?.text = shortened
    }

    fun appendDigit(digit: Int) {
        passwordInput?.visibility = View.VISIBLE
        passwordWrong?.visibility = View.GONE
        passwordInput?.append(digit.toString())
    }

    fun verifyPassword() {
        // The entered digits are salted on both sides before hashing
        val salted = saltPrefix + passwordInput!!.text.toString() + saltSuffix
        val hash = hashPassword(salted)

        // The listener sees only the hash, never the digits, and decides whether it matches.
        if (listener.validatePassword(hash)) {
            this.dismiss()
        } else {
            // The field stays hidden behind the wrong-password message until appendDigit makes it
            // visible again.
            passwordInput?.text = ""
            passwordInput?.visibility = View.GONE
            passwordWrong?.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val saltPrefix = "SALT_PREFIX_PLACEHOLDER"
        private const val saltSuffix = "SALT_SUFFIX_PLACEHOLDER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(context)
        val layout = R.layout.dialog_nc_password
        // Inflated with no parent, then attached by setContentView before the binding's dialog
        // variable is pointed at this instance.
        dataBinding = DataBindingUtil.inflate(inflater, layout, null, false)

        setContentView(dataBinding.root)
        dataBinding.dialog = this

        passwordInput = findViewById<View>(R.id.password_input) as? TextView
        passwordWrong = findViewById<View>(R.id.password_wrong) as? TextView
    }

    override fun show() {
        // super.show runs onCreate on the first display, so the views exist before they are reset;
        // every showing starts with an empty, visible input.
        super.show()
        passwordInput?.text = ""
        passwordInput?.visibility = View.VISIBLE
        passwordWrong?.visibility = View.GONE
    }

    private fun hashPassword(password: String): String {
        val bytes = password.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Each byte becomes two lowercase hex digits, and negative bytes format unsigned, so -1
        // gives "ff" and the 32-byte digest becomes 64 characters.
        return digest.fold("", { str, byte -> str + "%02x".format(byte) })

    }
}
