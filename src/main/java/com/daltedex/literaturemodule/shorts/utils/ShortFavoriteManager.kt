/*
 * Stores favorite and subscribe state of Shorts rows through DBHandler's shortsDao and broadcasts
 * the changes to listeners registered by tag. addFavorite and subscribeShort each run a mapper
 * that loads the row by shortsId, inserts the given object first if no row exists, updates it and
 * returns the id. The matching broadcast fires only when that id is non-null. subscribeShort
 * writes locally only after fetchFreeSubInfo emits a response. Errors in both chains are
 * swallowed.
 */
package com.daltedex.literaturemodule.shorts.utils

import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.data.db.DBHandler
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.ShortTrailerManager
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerResp
import com.daltedex.literaturemodule.shorts.listener.IShortFavoriteListener
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Its own listener methods fan events out to registered listeners: onShortFavorited carries a
 * favorited id and time, onShortSubscribed a subscribed id, and onShortFavoriteRemoved a removed
 * favorite id.
 */
object ShortFavoriteManager : IShortFavoriteListener {

    // 按 tag 注册的监听，回调时逐个通知
    private val listeners = HashMap<Any, IShortFavoriteListener>()

    /**
     * Registering again with the same tag replaces the earlier listener. Iteration order follows
     * the HashMap and not the order of registration.
     */
    fun addListener(tag: Any, listener: IShortFavoriteListener) {
        listeners[tag] = listener
    }

    fun removeListener(tag: Any) {
        listeners.remove(tag)
    }

    override fun onShortFavorited(shortsId: Long, favoritedTime: Long) {
        // Iterates over a copy, so a listener that adds or removes itself during the callback does
        // not change the map being looped over.
        val tempListeners = HashMap(listeners)
        tempListeners.values.forEach {
            it.onShortFavorited(shortsId, favoritedTime)
        }
        // Only the copy is cleared; registered listeners stay.
        tempListeners.clear()
    }

    override fun onShortFavoriteRemoved(shortsId: Long) {
        val tempListeners = HashMap(listeners)
        tempListeners.values.forEach {
            it.onShortFavoriteRemoved(shortsId)
        }
        tempListeners.clear()
    }

    override fun onShortSubscribed(shortsId: Long) {
        val tempListeners = HashMap(listeners)
        tempListeners.values.forEach {
            it.onShortSubscribed(shortsId)
        }
        tempListeners.clear()
    }

    /**
     * 订阅短剧：远程订阅后将订阅状态保存到本地
     */
    fun subscribeShort(short: Shorts) {
        // 已订阅，直接返回
        if (short.subscribedStatus == 1) return
        // 远程订阅
        ShortTrailerManager.fetchFreeSubInfo(short.shortsId)
            // 本地保存订阅状态
            .map(SubscribeMapper(short))
            .compose(RxUtils.schedulerIO2Main())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                // The value is the id returned by SubscribeMapper. It is null when the row could
                // not be read back, and then nothing is broadcast.
                onSuccess {
                    it?.also {
                        onShortSubscribed(it)
                    }
                }
                // A failed remote call skips the mapper, so the local subscribedStatus stays
                // unchanged.
                onError {}
            }
    }

    /**
     * 收藏短剧
     */
    fun addFavorite(short: Shorts) {
        // The emitted value is not used by FavoriteMapper, which works from the Shorts passed to
        // its constructor.
        Observable.just(short)
            .map(FavoriteMapper(short))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onSuccess {
                    // second is the favoritedTime written to the row, so listeners get the same
                    // timestamp that was stored.
                    it.first?.also { id ->
                        onShortFavorited(id, it.second)
                    }
                }
                onError {}
            }
    }

    private class FavoriteMapper(private val short: Shorts) :
        Function<Shorts, Pair<Long?, Long>> {

        override fun apply(it: Shorts): Pair<Long?, Long> {
            // If the row is missing it is saved and read back; a null after that leaves the row
            // unchanged and yields a null id.
            val local = DBHandler.instance.shortsDao.findShortsById(short.shortsId)
                ?: run {
                    // 在本地没有数据，先插入
                    DBHandler.instance.shortsDao.saveShorts(short)
                    DBHandler.instance.shortsDao.findShortsById(short.shortsId)
                }

            // 当前收藏时间
            val favoriteTime = System.currentTimeMillis()
            local?.apply {
                isFavorited = true
                // isFavorited is set by the outer apply, so one save persists both it and
                // favoritedTime.
                DBHandler.instance.shortsDao.saveShorts(local.apply {
                    this.favoritedTime = favoriteTime
                })
            }

            // For example, row 42 saved at time t returns Pair(42, t); a missing row returns
            // Pair(null, t).
            return Pair(local?.shortsId, favoriteTime)
        }
    }

    private class SubscribeMapper(private val short: Shorts) :
        Function<ShortTrailerResp, Long?> {

        override fun apply(it: ShortTrailerResp): Long? {
            // Runs only after fetchFreeSubInfo emits; the response itself is not read.
            val local = DBHandler.instance.shortsDao.findShortsById(short.shortsId)
                ?: run {
                    // 在本地没有数据，先插入
                    DBHandler.instance.shortsDao.saveShorts(short)
                    DBHandler.instance.shortsDao.findShortsById(short.shortsId)
                }

            local?.apply {
                DBHandler.instance.shortsDao.saveShorts(local.apply {
                    subscribedStatus = 1
                })
            }

            // The id comes from the stored row, not from the argument.
            return local?.shortsId
        }
    }
}
