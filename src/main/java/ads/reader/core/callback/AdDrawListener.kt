package ads.reader.core.callback

/** Told by a reader ad view that its content changed, so the page holding it is drawn again. */
interface AdDrawListener {
    fun redraw()
}
