/*
 * Tasks given to the one executor run one at a time, in submission order, whoever submits them.
 */
package com.gardavio.android.armada.sdk.impression

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds a shared single-thread executor.
 */
internal class ExecutorHolder {

  companion object {
    private val executor = Executors.newSingleThreadExecutor()

    fun getExecutor(): ExecutorService = executor
  }
}
