package com.daltedex.literaturemodule.book.read.feedback.bean

import androidx.annotation.StringRes

/** One selectable feedback reason: its label and the name reported for it. */
class ReadFeedbackTag(@StringRes val titleRes: Int, val name: String) {
    var selected: Boolean = false
}
