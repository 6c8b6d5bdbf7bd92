/*
 * Reports share events on the single path PATH_SHARE. Each map carries an action key (dialog_show,
 * dialog_click or preview_click) plus its details. A null source on dialog_show is sent as an
 * empty string.
 */
package com.daltedex.literaturemodule.share

import com.daltedex.library.analytics.EventReporter

/**
 * Reports what the user does with the share dialog and the screenshot preview.
 */
object ShareStatistics {
    const val PATH_SHARE = "path_share"

    fun recordShareDialogShow(from: String?, shareId: Long) {
        EventReporter.reportPath(
            PATH_SHARE,
            mutableMapOf("action" to "dialog_show", "from" to (from ?: ""), "share_id" to shareId)
        )
    }

    fun recordShareDialogClick(target: String) {
        EventReporter.reportPath(PATH_SHARE, mutableMapOf("action" to "dialog_click", "target" to target))
    }

    fun recordPreviewClick(target: String) {
        EventReporter.reportPath(PATH_SHARE, mutableMapOf("action" to "preview_click", "target" to target))
    }
}
