/*
 * Chainable helpers that put a fixed event key into an EventParams and return the same instance,
 * so several calls can be strung together.
 */
package com.daltedex.literaturemodule.aop.model

/**
 * 默认tab，传Int类型
 */

inline fun EventParams.appendDefaultTab(tab: Int): EventParams {
  this.putParam("is_default_tab", tab)
  return this
}

/**
 * 来源，传String类型
 */

inline fun EventParams.appendSource(source: String): EventParams {
  this.putParam("source", source)
  return this
}

/**
 * 数据加载类型，传String类型
 */
inline fun EventParams.appendDataLoadType(dataLoadType: String): EventParams {
  this.putParam("data_load_type", dataLoadType)
  return this
}
