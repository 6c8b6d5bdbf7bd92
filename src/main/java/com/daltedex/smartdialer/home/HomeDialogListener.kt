/*
 * Implements the base dialog fragment's dismiss callback without adding any members of its own.
 */
package com.daltedex.smartdialer.home

import com.daltedex.literaturemodule.global.base.BaseDialogFragment

class HomeDialogListener : BaseDialogFragment.DismissCallback
