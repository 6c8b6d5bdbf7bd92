/*
 * Creates a dialog from a builder, shows it without letting exceptions escape, and calls the
 * builder's onDialogShown only when showing succeeded; a null builder gives null.
 */
package com.garsalia.components.info.ui

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogShowHelper {
  @JvmStatic
  fun showDialog(context: Context, builder: BaseDialogBuilder?): AlertDialog? {
    if (builder == null) {
      return null
    }
    // create() is used here, so onDialogShown runs only when showSafely succeeds.
    val alertDialog: AlertDialog? = builder.create()
    alertDialog?.run {
      if (showSafely(this)) {
        builder.onDialogShown()
      }
    }
    return alertDialog
  }

  @JvmStatic
  private fun showSafely(dialog: Dialog): Boolean {
    return try {
      dialog.setCanceledOnTouchOutside(false)
      dialog.show()
      true
    } catch (e: Exception) {
      e.printStackTrace()
      false
    }
  }
}
