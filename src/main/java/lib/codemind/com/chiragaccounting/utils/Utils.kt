/*
 * Builds and shows two modal dialogs without a title bar from layout resources. One is a
 * no-network alert that forwards cancel or retry presses to a listener. The other is an app-update
 * notice that fills in the given text and version and forwards the update press. Neither dialog is
 * cancelable, so back presses do not close it and each closes only after a button's callback has
 * run.
 */
package lib.codemind.com.chiragaccounting.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import lib.codemind.com.chiragaccounting.MainActivity
import lib.codemind.com.chiragaccounting.R
import lib.codemind.com.chiragaccounting.interfaces.NoNetworkAvailableListener

object Utils {

    fun noInternetAlert(context: Context, listener: NoNetworkAvailableListener): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.alert_no_network_available, null)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.button_bg_stroke_only)
        dialog.setTitle("")
        dialog.setCancelable(false)

        // The listener runs before dismissal, so the dialog is still showing during the callback.
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            listener.onCancel()
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.retry).setOnClickListener {
            listener.onRetry()
            dialog.dismiss()
        }

        dialog.show()
        // The dialog is returned already showing, so a caller can dismiss it without a button
        // press.
        return dialog
    }

    /**
     * Unlike noInternetAlert, this returns nothing, so only the update button can close the
     * dialog.
     */
    fun showAppUpdateDialog(
        context: MainActivity,
        text: String,
        version: String,
        onUpdateClickListener: View.OnClickListener
    ) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_app_update_available, null)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setTitle("")
        dialog.setCancelable(false)

        view.findViewById<TextView>(R.id.text).text = text
        view.findViewById<TextView>(R.id.version).text = version

        // The callback receives the whole dialog layout, not the clicked button
        view.findViewById<TextView>(R.id.update).setOnClickListener {
            onUpdateClickListener.onClick(view)
            dialog.dismiss()
        }

        dialog.show()
    }
}
