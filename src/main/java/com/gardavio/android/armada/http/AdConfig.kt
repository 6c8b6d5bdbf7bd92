/*
 * Models the ad configuration JSON, which Gson fills field by field through @SerializedName. An
 * AdConfig holds ordinary groups (info_list), backup groups and one server-bid group. Each group
 * is an AdInfo whose platform_list holds PlatformInfo entries, and an entry may carry an RtbInfo
 * bid. Setters are private, so values come only from deserialization, apart from adConfigId and
 * AdInfo.isBackup. The accessor functions expose fields under the names the group loader uses, and
 * several of these names differ from the JSON key they read.
 */
package com.gardavio.android.armada.http

import com.google.gson.annotations.SerializedName

class AdConfig {

  /**
   * One ad group: its platform entries plus timeout, refill, piece count and sort settings. The
   * same type serves info_list, backup_info_list and rtb_info_list.
   */
  class AdInfo {
    companion object {
      /**
       * Gson builds AdInfo through its no-argument constructor, which runs these initializers. So
       * this value stays as timeout when the JSON has no timeout key, and the other defaults
       * behave the same way.
       */
      private val DEFAULT_TIMEOUT = 3
    }

    @SerializedName("follow_priority")
    var followPriority = false
      private set
    @SerializedName("auto_refill")
    var autoRefill = false
      private set
    @SerializedName("timeout")
    var timeout = DEFAULT_TIMEOUT
      private set
    @SerializedName("platform_list")
    var platformList: Array<PlatformInfo>? = null
      private set
    @SerializedName("piece_count")
    var pieceCount: Int = 8
      private set
    @SerializedName("sort_way")
    var sortWay: Int = -1
      private set

    /** Set for the entries of backup_info_list (see backupGroups); not part of the JSON. */
    @Transient
    var isBackup: Boolean = false

    // The names the group loader reads a group by.
    fun platforms(): Array<PlatformInfo>? = platformList
    /**
     * isAutoRefresh() reads the auto_refill key.
     */
    fun isAutoRefresh(): Boolean = autoRefill
    fun timeoutSeconds(): Int = timeout
    fun sortWay(): Int = sortWay
    /** Loaders per group of a server-bidding list; never below 1. */
    fun groupSize(): Int = if (pieceCount > 0) pieceCount else 1
  }

  /**
   * Bid data attached to a platform entry through rtb_info; from outside, only payload and unit_id
   * can be read.
   */
  class RtbInfo {
    @SerializedName("payload")
    var payload: String? = null
      private set
    @SerializedName("price")
    private var price: Float? = 0f
    @SerializedName("width")
    private var width: Int = 0
    @SerializedName("height")
    private var height: Int = 0
    @SerializedName("requestId")
    private var requestId: String? = null
    @SerializedName("impressionId")
    private var impressionId: String? = null
    @SerializedName("cid")
    private var cid: String? = null
    @SerializedName("crid")
    private var crid: String? = null
    @SerializedName("ext")
    private var ext: String? = null
    @SerializedName("platform")
    private var platform: String? = null
    @SerializedName("pid")
    private var pid: String? = null
    @SerializedName("unit_id")
    var unitId: String? = null
      private set

    /** Extra passed to the platform's load: the unit id and the bid payload. */
    fun name(): String? = unitId
    fun value(): String? = payload
  }

  /**
   * One ad network entry of a group: network type, placement id, cache, request, show and click
   * limits, clickable elements and a preset price.
   */
  class PlatformInfo {
    companion object {

      private val KEY_AD_VIEW = "ad_view"

      private val KEY_TITLE = "title"
      private val KEY_DESCRIPTION = "description"
      private val KEY_ICON = "icon"
      private val KEY_IMAGE = "image"
      private val KEY_BTN = "btn"

      /**
       * Each getter returns its private KEY_ string, and those strings equal the ELEMENT_
       * constants, so adViewKey matches ELEMENT_ALL and btnKey matches ELEMENT_CTA.
       */
      val adViewKey
        get() = KEY_AD_VIEW

      val titleKey
        get() = KEY_TITLE

      val descriptionKey
        get() = KEY_DESCRIPTION

      val iconKey
        get() = KEY_ICON

      val imageKey
        get() = KEY_IMAGE

      val btnKey
        get() = KEY_BTN

      /** Clickable-element names of click_view; "ad_view" makes the whole view clickable. */
      const val ELEMENT_ALL = "ad_view"
      const val ELEMENT_CTA = "btn"
      const val ELEMENT_MEDIA = "image"
      const val ELEMENT_TITLE = "title"
      const val ELEMENT_DESCRIPTION = "description"
      const val ELEMENT_ICON = "icon"
    }

    @SerializedName("platform")
    var platform: String? = null
      private set

    @SerializedName("platform_id")
    var platformId: String? = null
      private set

    @SerializedName("cache_time")
    var cacheTime: Int = 0
      private set

    @SerializedName("interval")
    var interval: Int = 0
      private set

    @SerializedName("frequency")
    var frequency: Int = 0
      private set

    @SerializedName("click_interval")
    var clickInterval: Int = 0
      private set

    @SerializedName("click_frequency")
    var clickFrequency: Int = 0
      private set

    /**
     * Defaults to true, so an entry without rb_participator reports isCacheEnabled() as true.
     */
    @SerializedName("rb_participator")
    var rbParticipator: Boolean = true
      private set

    @SerializedName("click_view")
    var clickViews: Array<String>? = null
      private set

    @SerializedName("no_fill_forbid_hours")
    var noFillForbidHours: Int = 0
      private set

    @SerializedName("no_fill_forbid_times")
    var noFillForbidTimes: Int = 0
      private set

    @SerializedName("preset_price")
    var presetPrice: Double = 0.0
      private set

    @SerializedName("is_others_mediation")
    var othersMediation: Boolean = false
      private set

    @SerializedName("is_headerbidding")
    private var headerBidding: Boolean = false

    @SerializedName("is_rtb")
    private var rtb: Boolean = false

    /**
     * The loader reads this through extra().
     */
    @SerializedName("rtb_info")
    var rtbInfo: RtbInfo? = null
      private set

    @SerializedName("cache_count")
    var cacheCount: Int = 0
      private set

    @SerializedName("request_interval")
    var requestInterval: Int = 0
      private set

    @SerializedName("request_limit")
    var requestLimit: Int = 0
      private set

    // The names the group loader reads a platform entry by.
    fun type(): String? = platform
    fun placementId(): String? = platformId
    fun extra(): RtbInfo? = rtbInfo
    fun cacheCount(): Int = cacheCount
    fun requestInterval(): Int = requestInterval
    fun requestLimit(): Int = requestLimit
    /**
     * Show limits come from the interval and frequency keys, and click limits from click_interval
     * and click_frequency; an absent key leaves 0.
     */
    fun showInterval(): Int = interval
    fun showLimit(): Int = frequency
    fun clickInterval(): Int = clickInterval
    fun clickLimit(): Int = clickFrequency
    fun clickableElements(): Array<String>? = clickViews
    fun isCacheEnabled(): Boolean = rbParticipator
    fun price(): Double = presetPrice
    fun isHeaderBidding(): Boolean = headerBidding
  }

  @SerializedName("version")
  private var version: String? = null

  @SerializedName("trans_back")
  var transBack: String? = null
    private set

  @SerializedName("exp_tag")
  var expTag: String? = null
    private set

  @SerializedName("enable_head_bidding")
  private var enableHeadBidding: Boolean = false

  /**
   * Gson fills this from ad_config_id, leaving 0 when the key is absent; it can also be changed
   * through its public setter or setVersion.
   */
  @SerializedName("ad_config_id")
  var adConfigId: Int = 0

  @SerializedName("auto_cache")
  var autoCache: Boolean = false
    private set

  @SerializedName("rb_time")
  var rbTime: String? = null
    private set

  @SerializedName("rb_limit")
  var rbLimit: String? = null
    private set

  @SerializedName("preload_image")
  var preloadImage: Boolean = false
    private set

  @SerializedName("info_list")
  var infoList: Array<AdInfo>? = null
    private set

  @SerializedName("backup_info_list")
  var backupInfoList: Array<AdInfo>? = null
    private set

  /**
   * isParallel() returns this flag as is, so a config with serial_load true reports isParallel()
   * as true.
   */
  @SerializedName("serial_load")
  var serialLoad: Boolean = false
    private set

  /**
   * Despite the list-like key, rtb_info_list maps to a single AdInfo, the server-bid group that
   * serverBidGroup() returns.
   */
  @SerializedName("rtb_info_list")
  var rtbInfoList: AdInfo? = null
    private set

  /**
   * enc and data are read together through isEncrypted() and encryptedData(); nothing here decodes
   * data.
   */
  @SerializedName("enc")
  var enc: Boolean = false
    private set

  @SerializedName("data")
  var data: String? = null
    private set

  // The names the group loader reads the config by.
  fun configId(): String? = version
  fun version(): Int = adConfigId
  fun setVersion(v: Int) { adConfigId = v }
  fun isEncrypted(): Boolean = enc
  fun encryptedData(): String? = data
  fun serverBidGroup(): AdInfo? = rtbInfoList
  fun groups(): Array<AdInfo>? = infoList
  /**
   * Sets isBackup on every entry each time it is called, changing the AdInfo objects in place so
   * the flag stays set on them; an absent list returns null.
   */
  fun backupGroups(): Array<AdInfo>? = backupInfoList?.also { list -> list.forEach { it.isBackup = true } }
  /** Serial-load configs run their loaders one after another (a sequential group). */
  fun isParallel(): Boolean = serialLoad
  val isPreloadImage: Boolean get() = preloadImage
}
