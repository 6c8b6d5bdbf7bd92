package app.module.base

/**
 * The data half of a BaseModule: it owns the data and pushes it to the bound view whenever it
 * changes.
 */
abstract class DataModule<T> {
    private var viewModule: ViewModule<T>? = null

    abstract fun getDataModule(): T

    abstract fun reset()

    abstract fun start()

    abstract fun stop()

    fun bind(view: ViewModule<T>) {
        viewModule = view
        view.setData(getDataModule())
    }

    fun unbind(view: ViewModule<T>) {
        if (viewModule === view) viewModule = null
    }

    protected fun notifyDataChanged() {
        viewModule?.setData(getDataModule())
    }

    protected fun setVisibility(visibility: Int) {
        viewModule?.setVisibility(visibility)
    }
}
