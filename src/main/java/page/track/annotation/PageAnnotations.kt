package page.track.annotation

/** Gives a screen (activity or fragment class) the page name page tracking reports instead of its class name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PageName(val name: String)

/** A fragment page tracking leaves out. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnorePage

/** A fragment page tracking reports as a page of its own. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TrackPage
