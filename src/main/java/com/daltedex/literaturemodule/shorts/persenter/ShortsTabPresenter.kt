/*
 * Builds the rows for the shorts tab from two sources: the model's remote feed and locally stored
 * shorts. fetchShorts types each remote flow by its module name and refreshes local records from
 * the also_like flow. It then emits title, history and ranked recommendation rows to the view.
 * fetchWatchNow appends just the local history rows. Both depend on loadShorts, which filters
 * stored shorts by user kind and unlock state.
 */
package com.daltedex.literaturemodule.shorts.persenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.DBHandler
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.contract.ShortsCityDataSource
import com.daltedex.literaturemodule.shorts.contract.ShortsCityView
import com.daltedex.literaturemodule.shorts.contract.ShortsFeedView
import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity
import com.daltedex.literaturemodule.shorts.bean.ShortsCityResult
import com.daltedex.literaturemodule.shorts.model.ShortsCityModel
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import io.reactivex.Observable
import io.reactivex.functions.Function

class ShortsTabPresenter : BasePresenter<ShortsCityView, ShortsCityDataSource>(), ShortsFeedView {

    override fun getModelClass() = ShortsCityModel::class.java

    override fun fetchShorts() {
        // If getModel() or shortsCity is null, the chain is never built, and the view gets neither
        // a list nor an empty state.
        getModel()?.shortsCity?.map { FlowTypeMapper.apply(it) }?.map {
            val downloaded = loadShorts()

            // Only the first flow typed 2 (also_like) is used, both to refresh local records and
            // to build the recommendation rows.
            val playTogether = it.flows?.find { item -> item.type == 2 }

            val updates = mutableListOf<Shorts>()
            if (downloaded.isNotEmpty()) {
                for (item in playTogether?.shorts.orEmpty()) {
                    val record = downloaded.find { shorts -> shorts.shortsId == item.shortsId }
                    if (record != null) {
                        // Matching local records are updated in place; only those for which
                        // updateShort returns true are saved, in one batch.
                        if (record.updateShort(item)) {
                            updates.add(record)
                        }
                    }
                }
            }
            if (updates.isNotEmpty()) {
                DBHandler.instance.shortsDao.saveShortsList(updates)
            }

            val result = mutableListOf<ShortsCityEntity>()
            // History rows appear only when loadShorts returns entries: first a title row, then
            // one row holding the whole list.
            if (downloaded.isNotEmpty()) {
                // type 0: section title, type 1: watch history row
                result.add(ShortsCityEntity().apply {
                    type = 0
                    title = ResUtils.getString2(R.string.joy_shorts_002)
                })
                result.add(ShortsCityEntity().apply {
                    type = 1
                    ntu = "6192001000"
                    shorts = downloaded
                })
            }
            val alsoLike = playTogether
            if (alsoLike != null && !alsoLike.shorts.isNullOrEmpty()) {
                result.add(ShortsCityEntity().apply {
                    type = 0
                    title = ResUtils.getString2(R.string.joy_shorts_016)
                })
                // Here the flag is only ever set to true; items not in favoritedIds keep whatever
                // value they arrived with.
                val favoritedIds = DBHandler.instance.shortsDao.getFavoritedShortsIds()
                alsoLike.shorts?.forEachIndexed { index, shorts ->
                    shorts.run {
                        if (this.shortsId in favoritedIds) {
                            isFavorited = true
                        }
                    }
                    // type 2: one recommended item per row
                    val entity = ShortsCityEntity()
                    entity.type = 2
                    entity.ntu = "6192001000"
                    entity.shorts = listOf(shorts)
                    // rankNo is 1-based, so the third recommended item gets rankNo 3.
                    entity.rankNo = index + 1
                    result.add(entity)
                }
            }
            result
        }?.compose(LifecycleTransformers.bindUntilDestroy(getView()))
            ?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
                onSuccess { getView()?.showCityList(it) }
                // Any error inside the map, database calls included, ends in showCityEmpty.
                onError { getView()?.showCityEmpty() }
            }
    }

    override fun fetchWatchNow() {
        // just("") only starts a chain so the database read runs under the same transformers as
        // fetchShorts; the string itself is ignored.
        Observable.just("").map {
            val downloaded = loadShorts()
            val result = mutableListOf<ShortsCityEntity>()
            if (downloaded.isNotEmpty()) {
                result.add(ShortsCityEntity().apply {
                    type = 0
                    title = ResUtils.getString2(R.string.joy_shorts_002)
                })
                result.add(ShortsCityEntity().apply {
                    type = 1
                    ntu = "6192001000"
                    shorts = downloaded
                })
            }
            // With no local shorts, an empty list is still emitted and appended; errors are
            // dropped.
            result
        }.compose(LifecycleTransformers.bindUntilDestroy(getView()))
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onSuccess { getView()?.appendCityList(it) }
                onError { }
            }
    }

    /**
     * Returns the DAO's sorted list unchanged unless isNormalUser() is true. In that case it
     * keeps, in order, only the shorts that hasBookUnlock2 reports as unlocked.
     */
    private fun loadShorts(): List<Shorts> {
        val downloaded: List<Shorts> = DBHandler.instance.shortsDao.getSortedShorts()
        if (!ShortsHelper.isNormalUser()) {
            return downloaded
        }
        val next = mutableListOf<Shorts>()
        for (shorts in downloaded) {
            if (UnlockManager.getInstance().hasBookUnlock2(shorts.shortsId)) {
                next.add(shorts)
            }
        }
        return next
    }

    /**
     * Changes the result's flows in place and returns the same object, so it can serve as a map
     * step.
     */
    private object FlowTypeMapper : Function<ShortsCityResult, ShortsCityResult> {
        override fun apply(t: ShortsCityResult): ShortsCityResult {
            t.flows?.forEach {
                it.type = ModuleTypeMapper.getModuleType(it.module)
            }
            return t
        }
    }

    private object ModuleTypeMapper {
        /**
         * Null or unknown module names map to 0; fetchShorts looks up only type 2.
         */
        fun getModuleType(moduleName: String?): Int = when (moduleName) {
            "play_record" -> 1
            "also_like" -> 2
            else -> 0
        }
    }
}
