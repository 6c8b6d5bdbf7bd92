/*
 * Collects event key/value pairs in insertion order and creates the map only on the first put.
 */
package com.daltedex.literaturemodule.aop.model

class EventParams {

  private var params: MutableMap<String, Any>? = null

  private fun ensureMap() {
    if (params == null) {
      params = LinkedHashMap()
    }
  }

  fun putParam(parasKey: String, parasValue: Any): EventParams {
    ensureMap()
    params?.put(parasKey, parasValue)
    return this
  }

  /**
   * Returns null until putParam has been called once.
   */
  fun getParams(): MutableMap<String, Any>? {
    return params
  }
}
