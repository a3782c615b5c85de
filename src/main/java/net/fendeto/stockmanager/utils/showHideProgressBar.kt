/*
 * Keeps one shared spinner dialog in a singleton, so a later call can dismiss the dialog that an
 * earlier call showed. Passing true creates and shows a new dialog, and passing false dismisses
 * the stored one if it is showing.
 */
package net.fendeto.stockmanager.utils

import android.app.ProgressDialog
import android.content.Context

object showHideProgressBar {
    var progressBar: ProgressDialog? = null
    fun show(
        show: Boolean,
        context: Context,
        message: String
    ) {
        if (show) {
            // The reference is replaced on each true call, so only the most recently created
            // dialog can be dismissed through this object.
            progressBar = ProgressDialog(context)
            progressBar!!.setCancelable(true)
            progressBar!!.setMessage(message)
            progressBar!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressBar!!.progress = 0
            progressBar!!.max = 100
            progressBar!!.show()
        } else {
            if (progressBar != null) {
                if (progressBar!!.isShowing) progressBar!!.dismiss()
            }
        }
    }
}
