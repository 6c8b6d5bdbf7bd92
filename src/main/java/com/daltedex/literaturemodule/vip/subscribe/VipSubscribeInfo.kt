/*
 * Gson-mapped subscription data: the subscription SKU list, a remaining duration defaulting to 0,
 * and the strings from in_products.
 */
package com.daltedex.literaturemodule.vip.subscribe

import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

data class VipSubscribeInfo(
  @SerializedName("subscribe_commodities")
  var vipSkuList: List<JLPurchaseSkuBookCoins>? = null,
  @SerializedName("remain_dur")
  var remainDur: Long = 0,
  @SerializedName("in_products")
  var inProducts: List<String>? = null
)
