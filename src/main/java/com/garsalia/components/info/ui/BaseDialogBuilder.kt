/*
 * Builds an AlertDialog whose body is a custom view from a subclass, and sends title, message and
 * dismiss-listener calls to that view instead of the stock dialog parts. The constructor wraps the
 * caller's context in the theme, checks the id, then has the subclass inflate content, which is
 * installed with setView. create stores the built dialog so dismiss can close it later.
 */
package com.garsalia.components.info.ui

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

abstract class BaseDialogBuilder : AlertDialog.Builder {

  companion object {
    private val themedContextFactory: ThemedContextFactory = ThemedContextFactory()
  }

  protected var inflater: LayoutInflater? = null
  protected var contentView: View? = null
  private var titleView: AppCompatTextView? = null
  protected var messageView: AppCompatTextView? = null
  protected var dialog: AlertDialog? = null
  /**
   * Holds the caller's unwrapped context; a separate themed wrapper is made for the parent and for
   * the inflater.
   */
  protected val dialogContext: Context
  private val themeResId: Int
  val dialogBuilderId: String

  /**
   * Called from the base constructor, before the subclass's own property initializers run; it must
   * assign contentView, which is then passed to setView.
   */
  protected abstract fun inflateContent()

  abstract fun onDialogShown()

  constructor(context: Context, themeResId: Int, dialogBuilderId: String) : super(
    ThemedContextFactory.createThemedContext(themedContextFactory, context, themeResId), themeResId
  ) {
    this.dialogContext = context
    this.themeResId = themeResId

    // An empty id stops construction with an exception before anything is inflated.
    if (!TextUtils.isEmpty(dialogBuilderId)) {
      this.dialogBuilderId = dialogBuilderId
      initView()
    } else {
      throw IllegalArgumentException("Param mDialogBuilderId is null")
    }
  }

  private fun initView() {
    inflater =
      LayoutInflater.from(ThemedContextFactory.createThemedContext(themedContextFactory, dialogContext, themeResId))
    inflateContent()
    setView(contentView)
  }

  override fun create(): AlertDialog {
    val create = super.create()
    // The same instance is kept so dismiss and subclass click handlers can reach it.
    dialog = create
    create.window?.setCallback(dialog)
    return create
  }

  fun dismiss() {
    val alertDialog = dialog
    if (alertDialog != null && alertDialog.isShowing) {
      alertDialog.dismiss()
    }
  }

  override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): AlertDialog.Builder {
    // Routed through updateOnDismissListener, whose super call reaches the parent's setter without
    // looping back into this override.
    updateOnDismissListener(onDismissListener)
    return this
  }

  internal class ThemedContextFactory {
    private fun wrapContext(context: Context, themeResId: Int): Context {
      return ContextThemeWrapper(context, themeResId)
    }

    companion object {
      fun createThemedContext(themedContextFactory: ThemedContextFactory, context: Context, themeResId: Int): Context =
        themedContextFactory.wrapContext(context, themeResId)
    }
  }

  override fun show(): AlertDialog {
    // If super.show throws, the trace is printed and a new dialog is built with the parent's
    // create, so it comes back unshown and the dialog field is not set by this path.
    return try {
      super.show()
    } catch (e: Exception) {
      e.printStackTrace()
      super.create()
    }

  }

  override fun setMessage(charSequence: CharSequence?): AlertDialog.Builder {
    updateMessage(charSequence)
    return this
  }

  /**
   * Empty or null text hides the view, so "" gives GONE and "Hi" gives VISIBLE with that text;
   * with no message view nothing changes.
   */
  fun updateMessage(charSequence: CharSequence?): BaseDialogBuilder {
    messageView?.run {
      if (TextUtils.isEmpty(charSequence)) {
        visibility = View.GONE
      } else {
        text = charSequence
        visibility = View.VISIBLE
      }
    }
    return this
  }

  fun updateOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): BaseDialogBuilder {
    super.setOnDismissListener(onDismissListener)
    return this
  }

  override fun setTitle(charSequence: CharSequence?): AlertDialog.Builder {
    updateTitle(charSequence)
    return this
  }

  fun updateTitle(charSequence: CharSequence?): BaseDialogBuilder {
    titleView?.run {
      if (TextUtils.isEmpty(charSequence)) {
        visibility = View.GONE
      } else {
        text = charSequence
        visibility = View.VISIBLE
      }
    }
    return this
  }
}
