/*
 * Context extensions that show toasts and custom-laid-out alert dialogs. Each public dialog helper
 * resolves string resources and forwards to showMessageDialog or showAlert, which use buildDialog.
 * buildDialog inflates the generic layout through createDialogLayout, wires the primary button,
 * and leaves the secondary and ternary buttons to configureButtons. The finish-shopping dialog
 * inflates its own layout and wires its buttons itself. Every button dismisses the dialog before
 * running its optional callback.
 */
package org.rennodor.scanshop.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.rennodor.scanshop.my.R

fun Context.toastFromResource(text: Int): Toast {
  return showToast(getString(text))
}

fun Context.showToast(text: String): Toast {
  val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
  toast.show()
  return toast
}

/**
 * Not cancelable, so the close button and the two action buttons are the only ways to dismiss it.
 */
fun Context.showFinishShoppingDialog(
  text: String,
  secondMessage: String? = null,
  positiveClick: (() -> Unit)? = null,
  negativeClick: (() -> Unit)? = null,
  closeClick: (() -> Unit)? = null
) {
  val builder = AlertDialog.Builder(this)
  val inflater = resolveLayoutInflater()

  val view = inflater.inflate(R.layout.dialog_finish_shopping, null, false)
  // A null secondMessage clears that text view rather than hiding it.
  view.findViewById<TextView>(R.id.dialog_second_message)?.let { it.text = secondMessage }
  view.findViewById<TextView>(R.id.dialog_message)?.let { it.text = text }
  builder.setView(view).setCancelable(false)

  val alert = builder.create()
  // The transparent window background lets the inflated layout's own background show instead of
  // the default dialog frame.
  alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

  val closeButton = view.findViewById<ImageButton>(R.id.dialog_close_button)
  closeButton.setOnClickListener {
    alert.dismiss()
    closeClick?.invoke()
  }

  // The variable named positiveButton holds the secondary button and runs negativeClick.
  // negativeButton holds the primary button and runs positiveClick.
  val positiveButton = view.findViewById<Button>(R.id.dialog_secondary_button)
  positiveButton.setOnClickListener {
    alert.dismiss()
    negativeClick?.invoke()
  }

  val negativeButton = view.findViewById<Button>(R.id.dialog_primary_button)
  negativeButton.setOnClickListener {
    alert.dismiss()
    positiveClick?.invoke()
  }

  alert.show()
}

/**
 * Resolves the string resources and delegates; a null titleRes gives a dialog whose title view is
 * hidden.
 */
fun Context.createDialogFromResource(messageRes: Int, @StringRes titleRes: Int? = null, positiveClick: (() -> Unit)? = null, negativeClick: (() -> Unit)? = null, @StringRes positiveButtonText: Int = R.string.yes, @StringRes negativeButtonText: Int = R.string.no) : AlertDialog {
  return showMessageDialog(
    getString(messageRes),
    titleRes?.let { getString(it) },
    positiveClick,
    negativeClick,
    positiveButtonText,
    negativeButtonText
  )
}

fun Context.showMessageDialog(
  text: String,
  title: String? = null,
  positiveClick: (() -> Unit)? = null,
  negativeClick: (() -> Unit)? = null,
  @StringRes positiveButtonText: Int = R.string.yes,
  @StringRes negativeButtonText: Int = R.string.no
): AlertDialog {
  // Both button resources are always passed, so this dialog always shows a secondary button. The
  // labels default to the yes and no string resources.
  val alert = buildDialog(
    context = this,
    message = text,
    title = title,
    primaryButtonResId = positiveButtonText,
    primaryClick = positiveClick,
    secondaryButtonResId = negativeButtonText,
    secondaryClick = negativeClick
  )

  alert.show()
  return alert
}

fun Context.resolveLayoutInflater(): LayoutInflater {
  // An AppCompatActivity supplies its own inflater; any other context uses the system inflater
  // service.
  return (this as? AppCompatActivity)?.layoutInflater
    ?: getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
}

private fun createDialogLayout(context: Context, message: CharSequence?, title: CharSequence?): LinearLayout {
  val inflater = context.resolveLayoutInflater()
  val view = inflater.inflate(R.layout.dialog_tesco_generic, null, false)
  val titleView = view.findViewById<TextView>(R.id.dialog_title)
  val messageView = view.findViewById<TextView>(R.id.dialog_message)

  // A null message or title hides its view instead of leaving an empty gap.
  message?.let { messageView.text = it } ?: run { messageView.visibility = View.GONE }
  title?.let { titleView.text = it } ?: run { titleView.visibility = View.GONE }

  // The layout root must be a LinearLayout, or this cast throws.
  return view as LinearLayout
}

private fun buildDialog(
  context: Context,
  message: String?,
  title: String? = null,
  primaryButtonResId: Int,
  primaryClick: (() -> Unit)? = null,
  secondaryButtonResId: Int? = null,
  secondaryClick: (() -> Unit)? = null,
  ternaryButtonResId: Int? = null,
  ternaryClick: (() -> Unit)? = null
): AlertDialog {
  val view = createDialogLayout(context, message, title)
  val builder = AlertDialog.Builder(context)
  // Not cancelable, so only a button press dismisses the dialog.
  builder.setView(view).setCancelable(false)
  val alert = builder.create()

  // The primary button is always labelled and wired. Its click dismisses first and then runs
  // primaryClick, which may be null.
  view.findViewById<Button>(R.id.dialog_primary_button).apply {
    setText(primaryButtonResId)
    setOnClickListener {
      alert.dismiss()
      primaryClick?.invoke()
    }
  }

  configureButtons(
    context = context,
    alert = alert,
    view = view,
    secondaryButtonResId = secondaryButtonResId,
    secondaryClick = secondaryClick,
    ternaryButtonResId = ternaryButtonResId,
    ternaryClick = ternaryClick
  )

  return alert
}

private fun configureButtons(
  context: Context,
  alert: AlertDialog,
  view: LinearLayout,
  @StringRes secondaryButtonResId: Int?,
  secondaryClick: (() -> Unit)?,
  @StringRes ternaryButtonResId: Int?,
  ternaryClick: (() -> Unit)?
) {
  alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

  val secondaryButton = view.findViewById<Button>(R.id.dialog_secondary_button)
  // A null secondary resource hides the button. A click listener is only set when a label is
  // given, so secondaryClick without a label is never run.
  if (secondaryButtonResId == null) {
    secondaryButton.visibility = View.GONE
  } else {
    secondaryButton.setText(secondaryButtonResId)
    secondaryButton.setOnClickListener {
      alert.dismiss()
      secondaryClick?.invoke()
    }
  }

  val ternaryButton = view.findViewById<Button>(R.id.dialog_ternary_button)
  // The ternary button is made visible only when a label is given. Otherwise its visibility is
  // whatever the layout declares, and ternaryClick is never run.
  ternaryButtonResId?.let {
    ternaryButton.visibility = View.VISIBLE
    ternaryButton.setText(it)
    ternaryButton.setOnClickListener {
      alert.dismiss()
      ternaryClick?.invoke()
    }
  }
}

/**
 * The single-button helpers resolve their text and forward to showAlert. Their button is labelled
 * with the platform OK string unless another resource is given.
 */
fun Context.showDialogWithResIds(
  messageResId: Int,
  titleResId: Int,
  buttonClick: (() -> Unit)? = null,
  @StringRes buttonTextResId: Int = android.R.string.ok
): AlertDialog {
  return showAlert(this, getString(messageResId), getString(titleResId), buttonClick, buttonTextResId)
}

fun Context.showDialogWithResAndText(
  messageResId: Int,
  title: String? = null,
  buttonClick: (() -> Unit)? = null,
  @StringRes buttonTextResId: Int = android.R.string.ok
): AlertDialog {
  return showAlert(this, getString(messageResId), title, buttonClick, buttonTextResId)
}

fun Context.showMessage(
  text: String,
  title: String? = null,
  buttonClick: (() -> Unit)? = null
): AlertDialog {
  return showAlert(this, text, title, buttonClick, android.R.string.ok)
}

private fun showAlert(
  context: Context,
  message: String?,
  title: String? = null,
  buttonClick: (() -> Unit)? = null,
  @StringRes buttonTextResId: Int = android.R.string.ok
): AlertDialog {
  // Only the primary button is configured. The secondary resource stays null, so that button is
  // hidden, and the dialog is shown before it is returned.
  val alert = buildDialog(
    context = context,
    message = message,
    title = title,
    primaryButtonResId = buttonTextResId,
    primaryClick = buttonClick
  )

  alert.show()
  return alert
}
