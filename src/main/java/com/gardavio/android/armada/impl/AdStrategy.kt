package com.gardavio.android.armada.impl

abstract class AdStrategy {

  open fun onFinish() {}

  abstract fun onStart()

  /**
   * Readable within the module but only assignable inside this class.
   */
  internal var priority: Int = 0
    private set


  fun setListener(listener: StrategyListener) {}

  open val timeoutMillis: Long
    get() = 3300000L

  open val delay: Long
    get() = 0L

  open val minPrice: Double
    get() = -1.0

  open val isPreloadEnabled: Boolean
    get() = false

  abstract val maxPieces: Int
}
