/*
 * Pooled tracking record holding a path, a parameter map, start and end times and a success flag.
 * obtain takes an object off a singly linked list, which holds at most 50 objects and is guarded
 * by a shared lock, or builds a new one; recycle resets the fields and pushes the object back. Bit
 * 0x01 of flags marks an object as recycled, and recycle returns early while the bit is set, so
 * callers clear it before recycling.
 */
package com.daltedex.literaturemodule.aop.model

class PageTrackTD private constructor() {

  companion object Pool {

    private var sPool: PageTrackTD? = null

    private var sPoolSize: Int = 0

    private val sPoolLock = Any()

    fun obtain(): PageTrackTD {
      synchronized(sPoolLock) {
        // Pops the list head and resets its link and flags so it can be reused.
        return sPool?.let {
          sPool = it.next
          it.next = null
          it.flags = 0
          sPoolSize--
          it
        } ?: PageTrackTD()
      }
    }

    fun obtain(path: String, value: Map<String, Any>? = null): PageTrackTD =
      obtain().apply {
        this.path = path
        value?.let {
          values.putAll(it)
        }
        // The start time is taken at obtain time, not when the page is shown.
        startTime = System.currentTimeMillis()
      }
  }

  private var flags: Int = 0

  private var next: PageTrackTD? = null

  /**
   * 打点路径
   * */
  var path: String? = null

  /**
   * 开始时间
   * */
  var startTime: Long = -1

  /**
   * 结束时间
   * */
  var endTime: Long = -1
    private set

  private var success: Boolean = false

  /**
   * 打点参数
   * */
  private val mValues: MutableMap<String, Any> by lazy { mutableMapOf<String, Any>() }

  /**
   * True whenever bit 0x01 is set, whether by recycle, setFlags or finish.
   */
  private val isRecycled: Boolean
    get() = flags and 0x01 == 0x01

  fun recycle() {
    if (isRecycled) {
      return
    }
    flags = 0x01
    path = null
    startTime = -1
    endTime = -1
    success = false
    synchronized(sPoolLock) {
      values.clear()
      // Once 50 objects are pooled, further recycled objects are simply not kept.
      if (sPoolSize < 50) {
        next = sPool
        sPool = this
        sPoolSize++
      }
    }
  }

  fun clearFlags() {
    flags = 0
  }

  fun setFlags() {
    flags = 0x01
  }

  fun toDebugString(): String =
    "{ HashCode=${this.hashCode()} mFlags=$flags sPoolSize=$sPoolSize }"

  override fun toString(): String {
    val sb = StringBuilder().apply {
      append("{ HashCode=${this@PageTrackTD.hashCode()}")
      append("{ Value HashCode=${values.hashCode()} mPath=$path mValues=")
      if (values.isNotEmpty()) {
        append("{ ")
        for (key in values.keys) {
          append("$key=${values[key]} ")
        }
        append("}")
      }
      append(" mTime=${startTime} }")
    }
    return sb.toString()

  }

  val values: MutableMap<String, Any> get() = mValues

  fun isSuccess() = success

  /**
   * Also sets bit 0x01, so a later recycle does nothing unless clearFlags runs first.
   */
  fun finish(success: Boolean) {
    endTime = System.currentTimeMillis()
    this.success = success
    setFlags()
  }
}
