/*
 * Maps a book id to the Boolean returned by AudioManager.loadBookFor.
 */
package com.daltedex.literaturemodule.audio

import io.reactivex.functions.Function

internal object PlayableCheck : Function<Long, Boolean> {
    override fun apply(t: Long): Boolean {
        return AudioManager.loadBookFor(t)
    }
}
