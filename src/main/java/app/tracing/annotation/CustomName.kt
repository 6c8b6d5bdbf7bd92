package app.tracing.annotation

/**
 * Gives a view or dialog class the name click tracking reports instead of its class name.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CustomName(val name: String)
