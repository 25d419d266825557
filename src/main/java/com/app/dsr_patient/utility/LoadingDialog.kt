/*
 * Keeps at most one progress dialog app-wide: showing a new one first dismisses and forgets the
 * old.
 */
package com.app.dsr_patient.utility

import android.app.Activity
import android.app.ProgressDialog

object LoadingDialog {
  private var dialog: ProgressDialog? = null

  fun show(activity: Activity, message: String) {
    dismiss()
    dialog = ProgressDialog.show(activity, null, message)
  }

  fun dismiss() {
    dialog?.dismiss()
    dialog = null
  }
}
