/*
 * Wires a data part to a view part and drives them through one lifecycle, binding the view to the
 * data before the data starts and unbinding it before the data stops.
 */
package app.module.base

import android.view.View
import android.view.ViewGroup

/**
 * T is the data type that the data part and the view part both use.
 */
abstract class BaseModule<T>(
    protected val dataModule: DataModule<T>,
    private val viewModule: ViewModule<T>
) {
    abstract fun getModuleName(): String

    fun reset() = dataModule.reset()

    fun start() {
        dataModule.bind(viewModule)
        dataModule.start()
    }

    fun stop() {
        dataModule.unbind(viewModule)
        dataModule.stop()
    }

    /**
     * The view part builds the view, so this works before start() has been called.
     */
    fun createView(parent: ViewGroup?): View? = viewModule.createView(parent)
}
