package com.gardavio.android.armada.impl

import com.gardavio.android.armada.core.BaseAdMaterial

abstract class AdStrategy {

  open fun onFinish() {}

  abstract fun onStart()

  /**
   * Readable within the module but only assignable inside this class.
   */
  internal var priority: Int = 0
    private set


  fun setListener(listener: StrategyListener) {}

  /** The material this network ad belongs to; the network reports shows and clicks to it. */
  var material: BaseAdMaterial? = null
    private set

  fun setAdConfig(material: BaseAdMaterial) {
    this.material = material
  }

  /** A wrapper takes over the network ad: it keeps reporting to the wrapped material. */
  fun bindMaterial(material: BaseAdMaterial) {
    this.material = material
  }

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
