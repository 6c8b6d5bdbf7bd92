package app.util.dimen

/** This many dp in whole pixels (truncated), as [DimenUtils.dpToPx]. */
val Int.dp: Int
    get() = DimenUtils.dpToPx(this)

/** Same as [dp]. */
val Int.dp2px: Int
    get() = DimenUtils.dpToPx(this)
