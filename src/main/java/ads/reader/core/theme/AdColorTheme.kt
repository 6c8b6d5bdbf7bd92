package ads.reader.core.theme

/** An ad theme with a highlight colour (a colour value) for icons, lines and text. */
open class AdColorTheme(backgroundColor: Int) : AdTheme(backgroundColor) {
    /** The page background colour resource, as [backgroundColor]. */
    val backgroundColor: Int?
        get() = backgroundColor()

    var highlightColor: Int? = null
}
