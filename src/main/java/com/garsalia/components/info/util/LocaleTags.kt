/*
 * Holds lowercase, hyphenated locale tags. The German and Dutch tags are fixed literals with
 * private setters, while the US and English tags are built from Locale by replacing the underscore
 * with a hyphen.
 */
package com.garsalia.components.info.util

import java.util.Locale

object LocaleTags {
    /**
     * de-de
     */
    var deTag: String = "de-de"
        private set

    /**
     * nl-nl
     */
    var nlTag = "nl-nl"
        private set

    /**
     * en-us
     */
    val usTag: String = Locale.US.toString().replace("_", "-")

    /**
     * en
     */
    val englishTag: String = Locale.ENGLISH.toString().replace("_", "-")
}
