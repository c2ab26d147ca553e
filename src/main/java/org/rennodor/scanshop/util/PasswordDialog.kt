/*
 * A numeric password dialog that checks the entry itself. verifyPassword appends the salt to the
 * digits, hashes them to SHA-256 hex and compares the result with expectedHash. On a match it
 * notifies the listener and closes; otherwise it clears the input and shows the wrong-password
 * message. Digits arrive through appendDigit and deleteLastDigit, which the layout's binding can
 * reach through its dialog variable.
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
import org.rennodor.scanshop.databinding.DialogPasswordBinding
import org.rennodor.scanshop.my.R

class PasswordDialog(context: Context, private val listener: PasswordDialogListener) : Dialog(context) {

    /**
     * Compared in verifyPassword against the computed hash; hashPassword never returns null, so a
     * null value matches no entry.
     */
    private var expectedHash: String? = null

    private lateinit var dataBinding: DialogPasswordBinding
    private var passwordInput: TextView? = null
    private var passwordWrong: TextView? = null

    fun deleteLastDigit() {
        // The !! throws if called before onCreate has found the views; empty input stays empty.
        val shortened = passwordInput!!.text.dropLast(1)
        passwordInput?.text = shortened
    }

    fun appendDigit(digit: Int) {
        passwordInput?.visibility = View.VISIBLE
        passwordWrong?.visibility = View.GONE
        passwordInput?.append(digit.toString())
    }

    fun verifyPassword() {
        val passwordStr = passwordInput!!.text.toString()
        val hash = hashPassword(passwordStr + salt)

        if (hash == expectedHash) {
            // The listener is told before dismiss is called, so confirmation does not wait for the
            // dialog to close.
            listener.onPasswordConfirmed()
            this.dismiss()
        } else {
            passwordInput?.text = ""
            passwordInput?.visibility = View.GONE
            passwordWrong?.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val salt = "SALT_PLACEHOLDER"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(context)
        val layout = R.layout.dialog_password
        dataBinding = DataBindingUtil.inflate(inflater, layout, null, false)

        setContentView(dataBinding.root)
        dataBinding.dialog = this

        passwordInput = findViewById(R.id.password_input)
        passwordWrong = findViewById(R.id.password_wrong)
    }

    override fun show() {
        // super.show runs onCreate on the first display, so the views exist before being reset to
        // an empty, visible input.
        super.show()
        passwordInput?.text = ""
        passwordInput?.visibility = View.VISIBLE
        passwordWrong?.visibility = View.GONE
    }

    private fun hashPassword(password: String): String {
        val bytes = password.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Two lowercase hex characters per byte turn the 32-byte digest into a 64-character
        // string.
        return digest.fold("", { str, byte -> str + "%02x".format(byte) })

    }
}
