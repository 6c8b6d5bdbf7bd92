/*
 * Shows one short series and its episodes. It loads the copy stored in the local database first,
 * then refreshes from the model, merges the stored data into the network data, and passes the
 * result to the view. The resume point (watchEpisodeId, watchPosition) comes from saved progress
 * and the entrance. Unlocks and playback records are written back to the DAO. A separate purchase
 * flow updates the unlock settings and may fetch per-chapter costs. Those costs wait in
 * pendingCostInfo until episodes are known, then are merged into the episodes and saved.
 * playFromEntrance must run first, because applyWatchProgress reads the lateinit entrance.
 */
package com.daltedex.literaturemodule.shorts.persenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.DBHandler
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayRecord
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp
import com.daltedex.literaturemodule.shorts.contract.ShortsDataSource
import com.daltedex.literaturemodule.shorts.contract.ShortsDetailView
import com.daltedex.literaturemodule.shorts.contract.ShortsPlayPresenter
import com.daltedex.literaturemodule.shorts.model.ShortsRecommendModel
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class ShortsPresenter : BasePresenter<ShortsDetailView, ShortsDataSource>(), ShortsPlayPresenter {
    private val shortsDao = DBHandler.instance.shortsDao
    private var currentShorts: Shorts? = null

    /**
     * Written inside loadShort's map step, which runs through RxUtils.schedulerIO2Main, and read
     * by the view-facing getters, so it is volatile.
     */
    @Volatile
    private var episodes: List<Episodes> = emptyList()

    /**
     * Set only by playFromEntrance; applyWatchProgress throws UninitializedPropertyAccessException
     * if it runs before that.
     */
    private lateinit var mShortsEntrance: ShortsPlayEntrance
    /**
     * Episode ids here start at 1; applyWatchProgress floors them at 1.
     */
    private var watchEpisodeId = 1
    private var watchPosition = 0L

    /**
     * Cost data that arrived before any episodes were loaded; saveChapterCostInfo consumes it once
     * and clears it.
     */
    private var pendingCostInfo: BookCostInfo? = null

    /**
     * When isUpdate is true, loadShort has already shown the stored copy and set the resume point,
     * so only the episode list is pushed to the view again.
     */
    fun fetchShortAndEpisodes(shortId: Long, isUpdate: Boolean) {
        model?.getShorts(shortId)
            ?.doOnNext { newShort ->
                val shortFromDb = shortsDao.findShortsById(shortId)
                // The stored record is passed to syncShort before saveShorts overwrites it with
                // the network copy.
                shortFromDb?.also {
                    newShort.syncShort(it)
                }
                shortsDao.saveShorts(newShort)
                // If the response has no episode list, stored episodes stay untouched, and
                // showShortEpisodes later reports an error for this short.
                val newEpisodes = newShort.episodes ?: return@doOnNext
                val episodesFromDb = shortsDao.getEpisodesByShortsId(shortId)

                syncEpisodes(newEpisodes, episodesFromDb)

                // Extra stored rows are cleared before saving. For example, 10 stored and 8
                // received deletes all 10, then saves the 8.
                if (episodesFromDb.size > newEpisodes.size) {
                    shortsDao.deleteEpisodesByShortsId(shortId)
                }

                if (newEpisodes.isNotEmpty()) {
                    shortsDao.saveEpisodes(newEpisodes)
                }
            }
            ?.retryWhen(RetryWithDelay(1, 3000))
            ?.compose(RxUtils.bindUntilDestroy(view))
            ?.compose(RxUtils.schedulerIO2Main())
            ?.subscribeEx {
                onNext {
                    currentShorts = it
                    if (!isUpdate) {
                        applyWatchProgress(it)
                        view?.showShorts(it)
                    }
                    showShortEpisodes(it)
                }
                // When loadShort already set a stored copy, a failed refresh falls back to that
                // copy's episodes instead of an error screen.
                onError {
                    val curShort = currentShorts
                    if (curShort == null) {
                        view?.showShortsError()
                    } else {
                        showShortEpisodes(curShort)
                    }
                }
            }
    }

    /**
     * Two-pointer walk that expects both lists in the same episode order. For each stored episode,
     * i advances until syncEpisode returns true, then steps past the match. Example: new [1,2,3]
     * and stored [2,3] pair 2 at i=1 and 3 at i=2. A stored episode with no match drives i past
     * the end, so later stored episodes are ignored.
     */
    private fun syncEpisodes(newEpisodes: List<Episodes>, episodesFromDb: List<Episodes>) {
        val lastIndex = newEpisodes.lastIndex
        var i = 0
        for (episode in episodesFromDb) {
            if (i > lastIndex) {
                break
            }
            while (i <= lastIndex) {
                if (!newEpisodes[i].syncEpisode(episode)) {
                    i++
                    continue
                }
                i++
                break
            }
        }
    }

    /**
     * Fire-and-forget write; errors are swallowed.
     */
    private fun saveShort(shorts: Shorts) {
        Observable.just(shorts)
            .map {
                shortsDao.saveShorts(it)
            }
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { }
                onError { }
            }
    }

    override fun getModelClass(): Class<out ShortsDataSource> {
        return ShortsRecommendModel::class.java
    }

    override fun playFromEntrance(entrance: ShortsPlayEntrance) {
        mShortsEntrance = entrance
        view?.showLoading()
        loadShort(entrance.shortsId)
    }

    /**
     * The map returns true only when both the short and at least one episode are stored. In that
     * case it stamps watchTime and publishes them before the view is touched.
     */
    private fun loadShort(shortId: Long) {
        Observable.just(shortId)
            .map {
                val shorts = shortsDao.findShortsById(it)
                val episodes = shortsDao.getEpisodesByShortsId(it)
                if (shorts == null || episodes.isEmpty()) {
                    return@map false
                }
                shorts.watchTime = System.currentTimeMillis()
                shorts.episodes = episodes
                this.episodes = episodes
                currentShorts = shorts
                shortsDao.saveShorts(shorts)
                return@map true
            }
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext {
                    if (it) {
                        applyWatchProgress(currentShorts!!)
                        view?.showShorts(currentShorts!!)
                    }
                    // Always refreshes from the network; the cache result becomes isUpdate so
                    // showShorts is not called twice.
                    fetchShortAndEpisodes(shortId, it)
                }
                // An error in the database step is swallowed, so the network refresh is not
                // started either.
                onError { }
            }
    }

    /**
     * Example: finished at episode 3 resumes episode 4 at 0; unfinished with stored episode 0 and
     * position -5 resumes episode 1 at 0.
     */
    private fun applyWatchProgress(shorts: Shorts) {
        if (shorts.isWatchFinished) {
            watchEpisodeId = shorts.watchEpisodeId.coerceAtLeast(1) + 1
            watchPosition = 0L
        } else {
            watchEpisodeId = shorts.watchEpisodeId.coerceAtLeast(1)
            watchPosition = shorts.watchEpisodePosition.coerceAtLeast(0L)
        }
        // An entrance episode overrides saved progress and restarts at 0. If it equals the
        // computed episode, the saved position is kept.
        if (mShortsEntrance.episodeId > 0 && mShortsEntrance.episodeId != watchEpisodeId) {
            watchEpisodeId = mShortsEntrance.episodeId
            watchPosition = 0L
        }
    }

    /**
     * A failure after the retry shows the view a null list.
     */
    override fun fetchFinishRcdBooks(shortId: Long) {
        model?.getShortsRecommend(shortId)
            ?.doOnNext(RcdBooksTracer)
            ?.retryWhen(RetryWithDelay(1, 3000))
            ?.compose(RxUtils.bindUntilDestroy(view))
            ?.compose(RxUtils.schedulerIO2Main())
            ?.subscribeEx {
                onNext {
                    view?.showRecommendBooks(it)
                }
                onError {
                    view?.showRecommendBooks(null)
                }
            }
    }

    /**
     * Runs in doOnNext. Each book at list index i takes the model keyed i + 1 from the built map,
     * or an empty model when that key is absent. Shelf state is copied from the local book
     * repository, one lookup per book.
     */
    private object RcdBooksTracer : Consumer<ShortsRcdBooksResp> {
        override fun accept(t: ShortsRcdBooksResp) {
            val ntu = t.ntu
            val builder = NtuModelBuilder.newRequest()
            builder.withQuery(ntu ?: "")
            val bookSize = t.books?.size ?: 0
            builder.addPageRange(1, bookSize + 1)

            val tracePosMap = builder.buildModels()
            t.books?.forEachIndexed { index, book ->
                val pageIndex = index + 1
                val model = tracePosMap[pageIndex] ?: NtuModelBuilder.createEmpty()
                book.ntuModel = model
                book.ntuModel.isCrs = book.crs
                val bookFromDb = BookRepository.getInstance().getBookById(book.bookId)
                bookFromDb?.also {
                    book.shelfed = it.shelfed
                }
            }
        }
    }

    /**
     * Marks the episode unlocked in memory and persists it asynchronously.
     */
    override fun playEpisode(episode: Episodes, index: Int) {
        episode.isUnlocked = true
        saveEpisode(episode)
    }

    private fun saveEpisode(episode: Episodes) {
        Observable.just(episode)
            .map {
                shortsDao.saveEpisode(episode)
            }
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { }
                onError { }
            }
    }

    /**
     * Throws NullPointerException if no short has been loaded yet.
     */
    override fun getShorts(): Shorts {
        return currentShorts!!
    }

    /**
     * Tries an exact episode id match first and keeps the saved position. Otherwise it takes the
     * first later episode from position 0. Example: watchEpisodeId 5 with ids [1,2,3,4,6] gives
     * episode 6 at 0. With no match, it returns null plus the saved position.
     */
    override fun getCurrentEpisodeAndPosition(): Pair<Episodes?, Long> {
        val episode = getNextEpisode(watchEpisodeId)
        if (episode != null) {
            return episode to watchPosition
        }
        val episode1 = getEpisodeAt(watchEpisodeId)
        if (episode1 != null) {
            return episode1 to 0L
        }
        return null to watchPosition
    }

    /**
     * The index is zero-based and matched as the first episode whose id is at least index + 1, in
     * list order.
     */
    override fun getEpisodeAt(index: Int): Episodes? {
        return episodes.find { it.episodeId >= index + 1 }
    }

    override fun getNextEpisode(episodeId: Int): Episodes? {
        return episodes.find { it.episodeId == episodeId }
    }

    /**
     * Returns the last episode; List.last() throws NoSuchElementException when no episodes are
     * loaded.
     */
    override fun getCurrentEpisode(): Episodes? {
        return episodes.last()
    }

    /**
     * The episodes are published before the pending costs are applied, so costs fetched earlier
     * are merged as soon as episodes exist.
     */
    private fun showShortEpisodes(shorts: Shorts) {
        val episodes = shorts.episodes
        if (episodes.isNullOrEmpty()) {
            view?.showShortsError()
            return
        }
        this.episodes = episodes
        saveChapterCostInfo()
        view?.showEpisodes(episodes)
    }

    /**
     * Called by both showShortEpisodes and the purchase flow; whichever finishes second applies
     * the costs. The episode objects are the same ones handed to the view, and they are modified
     * in the map step.
     */
    private fun saveChapterCostInfo() {
        val localEpisodes = this.episodes
        if (localEpisodes.isEmpty()) {
            return
        }
        val costInfo = pendingCostInfo ?: return
        pendingCostInfo = null
        Observable.just(costInfo)
            .map {
                val lastIndex = localEpisodes.lastIndex
                it.chapters?.let { chapters ->
                    // matching for each chapter cost resumes after the previously matched episode
                    var i = 0
                    for (cost in chapters) {
                        // Once i passes the end, the remaining chapters are skipped.
                        if (i > lastIndex) {
                            continue
                        }
                        while (true) {
                            val episode = localEpisodes[i]
                            if (episode.episodeId == cost.chapterId) {
                                // A missing cost is stored as 0.
                                episode.unlockCost = cost.cost ?: 0
                                break
                            }
                            if (++i > lastIndex) {
                                break
                            }
                        }
                        i++
                    }
                }
                // The whole list is saved even when no chapter matched.
                shortsDao.saveEpisodes(localEpisodes)
            }
            .compose(RxUtils.bindUntilDestroy(view))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { }
                onError { }
            }
    }

    /**
     * Rewinds one second, floored at 0. For example, 61000 ms is saved as 60000 and 500 ms as 0.
     * Does nothing when no short is loaded.
     */
    override fun restorePlayRecord(record: ShortsPlayRecord) {
        currentShorts?.also {
            it.watchEpisodeId = record.playEpisodeId.coerceAtLeast(1)
            it.watchEpisodePosition = (record.playPosition - 1000L).coerceAtLeast(0L)
            it.isWatchFinished = record.isPlayDone
            it.watchTime = System.currentTimeMillis()
            saveShort(it)
        }
    }

    override fun fetchShortPurchase(shortId: Long) {
        val repository = BookCoinRepository()
        repository
            .getPurchaseInfo(shortId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // This map runs on the main thread because observeOn(mainThread) precedes it.
                BookCoinDelegate.updateEpisodeCosts(it)
                val packageChange = currentShorts?.let { short ->
                    val packageChange = short.unlockFree != it.startUnlockIndex
                    short.unlockMode = it.unlockMode
                    short.unlockFree = it.startUnlockIndex
                    ShortsHelper.setEpisodeLimit(short.shortsId, short.unlockFree)
                    saveShort(short)
                    val chapterChange = UnlockManager.getInstance().syncUnlockChapters(short.shortsId.toInt(), it.getUnlockRanges())
                    packageChange || chapterChange
                } ?: false
                if (packageChange) {
                    ShortsHelper.initialize()
                }
                return@map it
            }
            .observeOn(Schedulers.io())
            .flatMap(ChapterCostFetcher(repository, shortId))
            .observeOn(AndroidSchedulers.mainThread())
            .compose(RxUtils.bindUntilDestroy(view))
            .retryWhen(RetryWithDelay(1, 3000))
            .subscribeEx {
                onNext {
                    if (it != null) {
                        pendingCostInfo = it
                        saveChapterCostInfo()
                    }
                    // Called for every emission, whether or not cost info arrived.
                    view?.showShortsLoading()
                }
                onError { }
            }
    }

    /**
     * Chapter costs are requested only when the unlock mode is "chapter_item".
     */
    private class ChapterCostFetcher(
        private val repository: BookCoinRepository,
        private val shortId: Long
    ) : Function<BookPurchaseInfo, ObservableSource<out BookCostInfo>> {
        override fun apply(t: BookPurchaseInfo): ObservableSource<out BookCostInfo> {
            return if (t.unlockMode == "chapter_item") {
                repository.getChapterCost(shortId)
            } else {
                Observable.just<BookCostInfo>(null)
            }
        }
    }
}
