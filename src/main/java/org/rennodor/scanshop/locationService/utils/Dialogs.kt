/*
 * Shows a yes/no alert whose message is the string resource passed as mapId; Yes opens the system
 * location settings screen and No cancels the dialog.
 */
package org.rennodor.scanshop.locationService.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import androidx.core.content.ContextCompat

import org.rennodor.scanshop.my.R

class Dialogs {

    private fun openLocationSettings(context: Context, dialog: DialogInterface?, id: Int) {
        ContextCompat.startActivity(
            context,
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            null
        )
    }

    private fun cancelDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    fun showLocationSettingsDialog(context: Context, mapId: Int) {
        val builder = AlertDialog.Builder(context)
        // With setCancelable(false), Back and taps outside do not dismiss the dialog, so only one
        // of the two buttons closes it.
        builder
            .setMessage(mapId)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, id -> openLocationSettings(context, dialog, id) }
            .setNegativeButton(R.string.no) { dialog, id -> cancelDialog(dialog, id) }
        val alert: AlertDialog = builder.create()
        alert.show()
    }
}
