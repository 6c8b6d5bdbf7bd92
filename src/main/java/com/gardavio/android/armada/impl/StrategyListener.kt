package com.gardavio.android.armada.impl

/**
 * Listener an AdStrategy may be given; AdStrategy.setListener accepts it and keeps none.
 */
interface StrategyListener
