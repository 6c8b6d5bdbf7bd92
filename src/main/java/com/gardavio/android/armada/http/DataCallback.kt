/*
 * Base for typed result handlers: the dispatch methods post onSuccess or onFailure to the main
 * looper. resultType reads T from the declared superclass, so a subclass must extend DataCallback
 * directly with a concrete type.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class DataCallback<T> {

  internal val resultType: Type
    get() {
      val superclass = javaClass.genericSuperclass

      return (superclass as ParameterizedType).actualTypeArguments[0]
    }

  internal fun dispatchFailure(exception: Exception) {
    Handler(Looper.getMainLooper()).post { onFailure(exception) }
  }

  internal fun dispatchSuccess(statusCode: Int, data: Any?) {
    Handler(Looper.getMainLooper()).post {
      try {
        // T is erased, so a mismatched type surfaces as a ClassCastException in onSuccess and is
        // routed to onFailure.
        @Suppress("UNCHECKED_CAST")
        this@DataCallback.onSuccess(statusCode, data as T)
      } catch (classCastException: ClassCastException) {
        this@DataCallback.onFailure(classCastException)
      }
    }
  }

  abstract fun onSuccess(statusCode: Int, data: T)

  abstract fun onFailure(exception: Exception)
}
