/*
 * Loads the book-store sections of a tab through the model, turns them into flat view items
 * carrying ntu models, and answers the view's requests for more items, tag groups, label rankings
 * and in-place book swaps. refreshTabBooks is the main path: sections get ntu models and tag
 * groups, cards and books are expanded into per-item entries, the page-end state is computed, and
 * section books are cached before the list is shown (page number 1) or appended. refreshBookList
 * and showBookListByTag read those caches, keyed by section id, to pick new books at random or in
 * rotation and renumber their ntu indexes by swap count. initDefaultChangeBooks fills the same
 * caches from sections already in hand, so it or refreshTabBooks must run before swaps have any
 * books to pick from. Ntu strings are treated as ending in three base-36 digits that hold an
 * item's position, which formatIndex, parseNtuIndex and nextNtu read and write.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.cloud.noveltracer.NtuIndexer
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.HashUtils
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityListView
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityPageView
import com.daltedex.literaturemodule.book.store.v2.contract.BookStoreModel
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult
import com.daltedex.literaturemodule.book.store.v2.model.StoreTabModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.logger.Logger
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

/**
 * Its fields hold per-tab state that one call writes and later calls read, so results depend on
 * the order in which the view calls these methods.
 */
class StoreTabPresenter : BasePresenter<BookCityListView, BookStoreModel>(), BookCityPageView {

    /**
     * Page-end flag set by isPageComplete or showHotLabels and passed to the view with each shown
     * or appended list; while it is false, an empty page is treated like a failed load.
     */
    private var lastPage = false

    /**
     * Ntu of the most recent section with keywords, set by extractKeywords and sent along with the
     * search hints.
     */
    private var currentNtu: String? = null

    /**
     * Id from the latest store or hot-label result, sent along with the search hints.
     */
    private var nid: String? = null

    /**
     * Index of the next tag group onTabClick will show; fillTagGroups leaves it at 1 after placing
     * group 0 in the tag section.
     */
    private var mBookTagIndex = 0

    /**
     * Number of sections requested per refreshTabBooks call.
     */
    private var pageSize = 10

    /**
     * Tag groups built by groupTagsByGender, each shown as one set when a tab is clicked.
     */
    private var mArrayBookTags: ArrayList<List<BookTag>> = ArrayList()

    /**
     * Books of type 5 and 13 sections keyed by section id; this is the pool refreshBookList picks
     * from.
     */
    private var intArrayMap: HashMap<Long, List<Book>> = HashMap()

    /**
     * Books of type 11 and 14 sections keyed by section id; this is the pool showBookListByTag
     * picks from.
     */
    private var intBookCityArrayMap: HashMap<Long, List<Book>> = HashMap()

    /**
     * Books currently on screen per section, seeded with the first three by cacheCurrentBooks and
     * replaced after each showBookListByTag swap so the next swap can avoid them.
     */
    private var mBookArrayCurrentUse: HashMap<Long, List<Book>> = HashMap()

    /**
     * Rotation cursor per section for pickRotatingBooks, holding the last list index used; -1
     * means no rotation has happened yet.
     */
    private var mChangeIndexArray: HashMap<Long, Int> = HashMap()

    // sections whose books are rotated in order instead of picked at random
    private val pinnedSectionIds = listOf(
            1280104000L,
            1280204000L,
            1280301000L,
            1280105000L,
            1280205000L
    )

    /**
     * These ids are also rotated in order, because isPinnedSection treats them the same as the
     * pinned list.
     */
    private val recommendSectionIds = listOf(
            1240101000L
    )

    /**
     * Number of swaps done per section, reset to 0 whenever the section's books are cached; it
     * sets the ntu index offset of the next swapped batch.
     */
    private var typeChangeNumberMap: HashMap<Long, Int> = HashMap()

    /**
     * Type of the last section whose books or cards were expanded into items, or the first section
     * type in initDefaultChangeBooks; showHotLabels makes type 28 items only while it is 28.
     */
    private var storeType = 12

    override fun getModelClass(): Class<out BookStoreModel> = StoreTabModel::class.java

    /**
     * Finds the first type 2 section, removes it from the list so it is not shown as a section,
     * stores its ntu in currentNtu and returns its keywords; when there is none it returns null
     * and changes nothing.
     */
    private fun extractKeywords(list: MutableList<BookCityEntity>?): List<String>? {
        val searchWordEntities = list?.filter {
            it.type == 2
        }

        if (searchWordEntities.isNullOrEmpty()) {
            return null
        }

        val searchWordsEntity = searchWordEntities[0]

        list?.remove(searchWordsEntity)
        currentNtu = searchWordsEntity.ntu

        return searchWordsEntity.keywords
    }

    /**
     * Splits the first type 9 section's tags into groups of two and replaces that section's tags
     * with group 0. When no groups come back, the index is still reset to 0 and the section keeps
     * its own tags.
     */
    private fun fillTagGroups(list: List<BookCityEntity>?) {
        val tagsEntity = list?.firstOrNull { it.type == 9 }
        if (tagsEntity != null) {
            val list = groupTagsByGender(tagsEntity.tags ?: ArrayList(), 2)
            mBookTagIndex = 0
            mArrayBookTags.clear()
            mArrayBookTags.addAll(list)
            if (mArrayBookTags.isNotEmpty()) {
                // The section now holds only the first group; the full set stays in mArrayBookTags
                // for onTabClick.
                tagsEntity.tags = mArrayBookTags[mBookTagIndex].toMutableList()
                mBookTagIndex += 1
            }
        }
    }

    /**
     * Expands the first type 34 section into one type -12 item per card, appended after all
     * sections. A type 1 card with a book gets an ntu built from the section's ntu with index
     * offset + card index + 1, where offset is the section's own index; e.g. a section ntu ending
     * in "004" gives its cards indexes 5, 6 and 7. Other cards reuse the section's ntu. storeType
     * becomes 34.
     */
    private fun buildCardEntities(list: MutableList<BookCityEntity>?) {
        val cardsEntity = list?.firstOrNull {
            it.type == 34
        }

        val cardsNtu = cardsEntity?.ntu
        if (cardsEntity != null) {
            storeType = cardsEntity.type
            val offset = cardsNtu?.let { parseNtuIndex(it) } ?: 0
            cardsEntity.cards?.forEachIndexed { index, card ->
                val item = BookCityEntity()
                val generatedNtu = when {
                    card.type == 1 && card.book != null -> {
                        cardsNtu?.let {
                            card.book?.apply {
                                val builder = NtuModelBuilder.createFromQuery(cardsNtu)
                                builder.withIndex(index + offset + 1)
                                ntuModel = builder.build()
                            }
                            // Copies the book's tracing onto the model just built, since the old
                            // model was replaced above.
                            card.book?.ntuModel?.tracing = card.book?.tracing
                            return@let card.book?.ntuModel?.ntu
                        }
                    }
                    else -> {
                        cardsNtu
                    }
                }
                item.apply {
                    ntu = generatedNtu
                    title = cardsEntity.title
                    type = -12
                    book = card.book
                    book?.ntuModel?.crs = card.book?.crs ?: 0
                }
                list?.add(item)
            }
        }

        cardsEntity?.cards?.toMutableList()?.clear()
    }

    // The last three characters of an ntu hold its index in base 36.
    private fun formatIndex(index: Int): String {
        // Zero and negative indexes both encode as "000".
        if (index <= 0) {
            return "000"
        }
        // Pads to three digits, e.g. 35 gives "00z" and 36 gives "010"; values of 46656 (36^3) or
        // more keep only their last three digits, so 46657 ("1001") becomes "001".
        var ntuIndex = Integer.toString(index, 36)
        when {
            ntuIndex.length == 1 -> {
                ntuIndex = "00$ntuIndex"
            }
            ntuIndex.length == 2 -> {
                ntuIndex = "0$ntuIndex"
            }
            ntuIndex.length != 3 -> {
                ntuIndex = ntuIndex.substring(ntuIndex.length - 3)
            }
        }
        return ntuIndex
    }

    /**
     * Reads the last three characters as a base-36 number, e.g. a tail of "00a" gives 10; a string
     * shorter than three characters or a tail that is not base 36 throws.
     */
    private fun parseNtuIndex(ntu: String): Int {
        val ntuIndex = ntu.substring(ntu.length - 3)
        return Integer.valueOf(ntuIndex, 36)
    }

    /**
     * Caches the books of type 11 and 14 sections for showBookListByTag, marks their first three
     * as on screen, and resets each section's swap count and rotation cursor. The cursor map is
     * cleared first, so cursors of sections that are no longer listed are dropped, while their
     * swap counts are only overwritten.
     */
    private fun cacheBooks(list: List<BookCityEntity>?) {
        val cityBooks = list?.filter {
            it.type == 11 ||
                    it.type == 14
        }
        mChangeIndexArray.clear()
        cityBooks?.forEach {
            if (it.books != null) {
                intBookCityArrayMap[it.id] = it.books!!
                cacheCurrentBooks(it.id, it.books!!)
            }
            typeChangeNumberMap[it.id] = 0
            mChangeIndexArray[it.id] = -1
        }
    }

    /**
     * Returns the ntu for the next position: "abc00z" becomes "abc010", since 35 + 1 = 36 is "10"
     * in base 36.
     */
    private fun nextNtu(ntu: String): String {
        val ntuIndex = ntu.substring(0, ntu.length - 3)
        val index = ntu.let {
            parseNtuIndex(it) + 1
        }
        return ntuIndex + formatIndex(index)
    }

    /**
     * Always removes the keyword section through extractKeywords, but passes the keywords to the
     * view only while the key_personalized_switch pref is 1, which is also its default.
     */
    private fun dispatchKeywords(list: MutableList<BookCityEntity>?) {
        val keywords = extractKeywords(list)
        if (PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1) {
            view?.showSearchHints(keywords, currentNtu, nid)
        }
    }

    /**
     * Loads one page of sections and turns it into view items. In the first map the order matters:
     * ntu models are attached while the sections still hold their books, tag groups are set, an
     * extra type 10 section may be added, buildBookEntities appends per-book items, and only then
     * are the page state, nid and caches updated. The second map comes after the
     * RxUtils.schedulerIO2Main switch.
     */
    override fun refreshTabBooks(page: Int, pageNum: Int, pageTitle: String, clickType: Int) {
        model?.fetchStoreResult(pageNum, page, pageSize)
            ?.compose(RxUtils.bindUntilDestroy(view))
            ?.map {
                val list = it.sections?.toMutableList()
                attachNtuModels(list, it.nid)
                fillTagGroups(list)

                // On page 104's last page, with the switch on, an empty type 10 section is added
                // at the end. buildBookEntities then takes it as the book section unless an
                // earlier type 10 or 28 section exists, which sets storeType to 10 without adding
                // items, because its books are null.
                if (it.lastPage && page == 104) {
                    if (PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1 && list != null) {
                        list.add(BookCityEntity().apply {
                            type = 10
                            title = "\u731c\u4f60\u559c\u6b22"
                            ntu = "6170017000"
                        })
                    }
                }

                buildBookEntities(page, list)
                val storeResult = StoreResult().apply {
                    sections = list
                    lastPage = it.lastPage
                }

                lastPage = isPageComplete(page, storeResult)

                nid = it.nid

                // Both caches run after buildBookEntities, so they see sections with ntu models
                // attached; the appended per-book items have types -12 or 28 and are not cached.
                cacheUrbanBooks(list)
                cacheBooks(list)
                return@map list
            }
            ?.compose(RxUtils.schedulerIO2Main())
            ?.map { list ->
                if (pageNum == 1) {
                    dispatchKeywords(list)
                }
                return@map list
            }
            ?.subscribeNet {
                onSuccess { list ->
                    if (list != null) {
                        view?.let {
                            // An empty list on a page not marked last is handled like an error:
                            // page number 1 shows the loading state and later pages hide the
                            // books.
                            if (!lastPage && list.isEmpty()) {
                                notifyViewType(pageNum, it)
                            } else {
                                updateViewBooks(pageNum, it, list)
                            }
                        }
                    }
                }
                onError {
                    view?.let { notifyViewType(pageNum, it) }
                }
            }
    }

    /**
     * Fetches a ranking's books for one label under a fresh nid hashed from the account token and
     * the current time, and builds ntu models from the ranking's ntu so that book i takes model i
     * + 1, or an empty model if none was built. On error the view gets null for the same position,
     * label and ranking.
     */
    override fun showLabelRanking(label: BookLabel, rank: Ranking, position: Int) {
        model?.let {
            val nid = HashUtils.hash(AccountUtil.getToken() + System.currentTimeMillis())
            val observable = it.fetchStoreRankBooks(rank.ntu, nid, label.tag_id, label.class_id)
                .compose(RxUtils.bindUntilDestroyView(view))
                .compose(RxUtils.schedulerIO2Main())
            observable.subscribeEx {
                onSuccess { result ->
                    val requestBuilder = NtuModelBuilder.newRequest()
                    requestBuilder.withQuery(rank.ntu ?: "")
                    requestBuilder.addPageRange(1, (result.books?.size ?: 0) + 1)
                    requestBuilder.withPushId(nid ?: "")
                    val models = requestBuilder.buildModels()

                    result.books?.forEachIndexed { index, book ->
                        book.ntuModel = models.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                        book.ntuModel.crs = book.crs
                        book.ntuModel.tracing = book.tracing
                        // Type is 2 when EzUtil reports release enabled, else 0; attachNtuModels
                        // applies the same rule to ranking books.
                        book.type = if (EzUtil.isReleaseEnabled()) 2 else 0
                    }
                    view?.showLabelBooks(result.books, position, label, rank)
                }
                onError {
                    view?.showLabelBooks(null, position, label, rank)
                }
            }
        }
    }

    /**
     * Passes the request straight through, and the books reach the view unchanged; on error the
     * view gets null for the same positions and the message is logged.
     */
    override fun showTabBooks(position: Int, labelPos: Int, userId: String?, pushId: String?, listIndex: Int, size: Int) {
        model?.let {
            val observable = it.fetchRecommendHotLabelBooks(userId, pushId, listIndex, size)
                .compose(RxUtils.bindUntilDestroyView(view))
                .compose(RxUtils.schedulerIO2Main())
            observable.subscribeEx {
                onSuccess { result ->
                    view?.showBooksPage(result.books, position, labelPos)
                }
                onError { e ->
                    view?.showBooksPage(null, position, labelPos)
                    Logger.logDefault("changeRecommendHotLabelBooks-onErrorEx\uff1a" + e.message)
                }
            }
        }
    }

    /**
     * Returns the first type 2 section without removing it, unlike extractKeywords; returns null
     * when the list is null or holds none.
     */
    override fun findFirstCity(list: MutableList<BookCityEntity>?): BookCityEntity? {
        val cityEntity = list?.filter {
            it.type == 2
        }

        if (cityEntity.isNullOrEmpty()) {
            return null
        }

        return cityEntity[0]
    }

    /**
     * Loads up to N more items after lastNtu for a section. Cards get index startIndex + i + 1 and
     * books continue after them at startIndex + card count + i + 1; e.g. lastNtu ending in "009"
     * gives startIndex 10, so two cards get 11 and 12 and the first book gets 13. Every item takes
     * the given title.
     */
    override fun showHotLabels(title: String, lastNtu: String, pageNum: Int, ntuInfo: LongArray, listIndex: Int) {
        val N = 9
        // nextNtu runs before any request is made, so a malformed lastNtu throws here rather than
        // reaching onError.
        val startNtu = nextNtu(lastNtu)
        model?.fetchRecommendByIds(N, startNtu, ntuInfo, listIndex)
            ?.compose(RxUtils.bindUntilDestroy(view))
            ?.compose(RxUtils.schedulerIO2Main())
            ?.subscribeNet {
                // The section counts as finished when both lists are empty or both hold fewer than
                // N; 9 books with no cards still leaves lastPage false.
                onSuccess { result ->
                    lastPage = (result.books.isEmpty() && result.cards.isNullOrEmpty()) ||
                            (result.books.size < N && (result.cards?.size ?: 0) < N)
                    nid = result.nid
                    val startIndex = parseNtuIndex(startNtu)
                    val list = ArrayList<BookCityEntity>()
                    result.cards?.forEachIndexed { index, card ->
                        val item = BookCityEntity()
                        card.book?.apply {
                            val builder = NtuModelBuilder.createFromQuery(lastNtu)
                            builder.withIndex(index + startIndex + 1)
                            ntuModel = builder.build()
                        }
                        card.book?.ntuModel?.tracing = card.book?.tracing
                        // Cards without a type 1 book reuse lastNtu itself.
                        item.ntu = if (card.type == 1 && card.book != null) card.book?.ntuModel?.ntu else lastNtu
                        item.type = -12
                        item.book = card.book
                        item.book?.ntuModel?.crs = card.book?.crs ?: 0
                        item.title = title
                        list.add(item)
                    }
                    result.books.forEachIndexed { index, book ->
                        val item = BookCityEntity()
                        val builder = NtuModelBuilder.createFromQuery(lastNtu)
                        builder.withIndex(parseNtuIndex(startNtu) + (result.cards?.size ?: 0) + index + 1)
                        item.ntu = builder.build().ntu
                        // Books become type 28 items only while storeType is 28; otherwise they
                        // are -12.
                        item.type = if (storeType == 28) 28 else -12
                        item.book = book
                        // Recommendation reasons are cleared on these books before they are shown.
                        item.book?.rcdReasion = null
                        item.title = title
                        book.ntuModel.crs = book.crs
                        list.add(item)
                    }
                    view?.let { updateViewBooks(pageNum, it, list) }
                }
                onError {
                    view?.let { notifyViewType(pageNum, it) }
                }
            }
    }

    /**
     * Shows the next tag group and advances, wrapping to group 0 after the last; with a single
     * group every click shows group 0. Nothing happens while there are no groups.
     */
    override fun onTabClick(position: Int) {
        if (mArrayBookTags.isNotEmpty()) {
            if (mBookTagIndex == mArrayBookTags.size) {
                mBookTagIndex = 0
            }
            val list = mArrayBookTags[mBookTagIndex]
            view?.showTags(list, position)
            mBookTagIndex++
        }
    }

    /**
     * Sections matched here are rotated in order by pickRotatingBooks; all others get random
     * picks.
     */
    private fun isPinnedSection(id: Long): Boolean {
        return id in pinnedSectionIds || id in recommendSectionIds
    }

    /**
     * On page 108, with EzUtil reporting debug or release enabled, card sections are expanded;
     * otherwise the first type 34 section is dropped. Then each book of the first type 10 or 28
     * section is appended as its own item with index equal to the section's index + i + 1, e.g. a
     * section ntu ending in "00c" (12) gives books 13, 14 and so on. storeType takes the section
     * type before a type 28 section is re-marked -3; the items of a type 28 section get type 28
     * and the others -12.
     */
    private fun buildBookEntities(page: Int, list: MutableList<BookCityEntity>?) {
        if (page == 108 &&
            (EzUtil.isDebugEnabled() || EzUtil.isReleaseEnabled())
        ) {
            buildCardEntities(list)
        } else {
            val cardsEntity = list?.firstOrNull {
                it.type == 34
            }
            if (cardsEntity != null) {
                list?.remove(cardsEntity)
            }
        }
        val bookEntity = list?.firstOrNull {
            it.type == 10 ||
                it.type == 28
        }
        val ntu = bookEntity?.ntu
        if (bookEntity != null) {
            storeType = bookEntity.type
            if (bookEntity.type == 28) {
                bookEntity.type = -3
            }

            bookEntity.books?.forEachIndexed { index, book ->
                val item = BookCityEntity()
                val generatedNtu = ntu?.let {
                    val builder = NtuModelBuilder.createFromQuery(it)
                    builder.withIndex(parseNtuIndex(it) + index + 1)
                    return@let builder.build().ntu
                }
                item.apply {
                    this.ntu = generatedNtu
                    this.title = bookEntity.title
                    this.type = if (bookEntity.type == -3) 28 else -12
                    this.book = book
                    book.ntuModel.crs = book.crs
                }
                list?.add(item)
            }

            bookEntity.books?.toMutableList()?.clear()
        }
    }

    /**
     * Decides whether no more pages follow. A page the server does not mark as last always gives
     * false, and an empty last page gives true. For a last page that is non-empty or null, pages
     * 101, 102, 103 and 108 give false when the first section is type 12, 28 or -12, and page 104
     * gives false while the switch is 1; everything else gives true.
     */
    private fun isPageComplete(page: Int, sections: StoreResult): Boolean {
        if (sections.lastPage) {
            val list = sections.sections
            if (list == null || list.isNotEmpty()) {
                if (isRecommendTab(page)) {
                    if (12 == sections.sections?.firstOrNull()?.type ?: -1) {
                        return false
                    }
                    if (28 == sections.sections?.firstOrNull()?.type ?: -1) {
                        return false
                    }
                    if (-12 == sections.sections?.firstOrNull()?.type ?: -1) {
                        return false
                    }
                } else {
                    // The two nested checks reduce to page == 104 with the switch at 1.
                    if (page != 104 || PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1) {
                        if (page == 104) {
                            return false
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Caches the books of type 5 and 13 sections for refreshBookList and resets their swap counts;
     * unlike cacheBooks, it leaves the rotation cursors alone.
     */
    private fun cacheUrbanBooks(list: List<BookCityEntity>?) {
        val cityBooks = list?.filter {
            it.type == 5 ||
                    it.type == 13
        }
        cityBooks?.forEach {
            if (it.books != null) {
                intArrayMap[it.id] = it.books!!
            }
            typeChangeNumberMap[it.id] = 0
        }
    }

    /**
     * Runs the page-state, caching, keyword and tag steps of refreshTabBooks on sections already
     * in hand, with no network call. storeType changes only when the first section is type -12, 12
     * or 28. extractKeywords still removes the type 2 section from the passed list and sets
     * currentNtu, but its keywords are discarded. The empty subscribe is what makes the map run,
     * because the observable does nothing until it is subscribed; no scheduler switch is composed
     * here.
     */
    fun initDefaultChangeBooks(page: Int, sections: MutableList<BookCityEntity>?, lastPage: Boolean) {
        val observable = Observable.just(0)
                .compose(RxUtils.bindUntilDestroy(view))
                .map {
                    val result = StoreResult().apply {
                        this.sections = sections
                        this.lastPage = lastPage
                    }
                    this.lastPage = isPageComplete(page, result)
                    val type = result.sections?.firstOrNull()?.type
                    if ((type != null && type == -12) ||
                            (type != null && type == 12) ||
                            (type != null && type == 28)
                    ) {
                        storeType = type
                    }

                    cacheUrbanBooks(sections)
                    cacheBooks(sections)
                    extractKeywords(sections)
                    fillTagGroups(sections)
                }
        observable.subscribeNet {
            onSuccess {
            }
            onError {
            }
        }
    }

    /**
     * Swaps the books of a type 11 or 14 section, and does nothing unless cacheBooks stored both
     * its pool and its on-screen books, so sections with fewer than three books never swap. When
     * the pool holds at least twice number books and the section is not rotated, the books on
     * screen are excluded first; e.g. a pool of 8 with 3 showing leaves 5 candidates.
     */
    override fun showBookListByTag(position: Int, id: Long, number: Int) {
        intBookCityArrayMap[id]?.let { beforeList ->
            mBookArrayCurrentUse[id]?.let { currentList ->
                var clickTimes = typeChangeNumberMap[id] ?: 0
                val observable = Observable.just(beforeList)
                        .compose(RxUtils.bindUntilDestroy(view))
                        .map {
                            return@map if (beforeList.size >= number * 2 && !isPinnedSection(id)) {
                                beforeList.filter { book -> !currentList.contains(book) }
                            } else {
                                beforeList
                            }
                        }
                        .map { if (isPinnedSection(id)) pickRotatingBooks(number, it, id) else pickRandomBooks(number, it) }
                        .compose(RxUtils.schedulerIO2Main())
                observable.subscribeEx {
                    onSuccess { list ->
                        if (!list.isNullOrEmpty()) {
                            // Indexes continue past earlier batches, with the batch size as
                            // stride: three books per batch are numbered 4 to 6 on the first swap
                            // and 7 to 9 on the second.
                            clickTimes++
                            list.forEachIndexed { index, book ->
                                val ntuModel = book.ntuModel
                                NtuIndexer.setIndex(ntuModel, list.size * clickTimes + index + 1)
                                book.ntuModel = ntuModel
                                book.ntuModel.tracing = book.tracing
                            }
                            typeChangeNumberMap[id] = clickTimes
                            view?.appendBooks(list, position)
                            // Stored after the view is updated, so the next swap excludes this
                            // batch.
                            mBookArrayCurrentUse[id] = list
                        }
                    }
                    onError {
                        it.message
                    }
                }
            }
        }
    }

    /**
     * Marks the first three books as on screen only when there are at least three; sections with
     * fewer get no entry.
     */
    private fun cacheCurrentBooks(value: Long, books: List<Book>) {
        if (books.size > 2) {
            mBookArrayCurrentUse[value] = books.subList(0, 3)
        }
    }

    /**
     * Pages listed here get the first-section checks in isPageComplete.
     */
    private fun isRecommendTab(page: Int): Boolean {
        return when (page) {
            101,
            108,
            102,
            103 -> true
            else -> false
        }
    }

    /**
     * Page number 1 replaces the view's list and later pages append to it, both with the current
     * lastPage.
     */
    private fun updateViewBooks(fileId: Int, view: BookCityListView, list: List<BookCityEntity>) {
        if (fileId == 1) {
            view.showCityEntities(list, lastPage)
        } else {
            view.appendCityEntities(list, lastPage)
        }
    }

    /**
     * After a failure, page number 1 shows the loading state and later pages hide the books.
     */
    private fun notifyViewType(fileId: Int, view: BookCityListView) {
        if (fileId == 1) {
            view.showBookListLoading()
        } else {
            view.hideBooks()
        }
    }

    /**
     * Replaces the books of a type 5 or 13 section, and does nothing unless cacheUrbanBooks stored
     * its pool. Rotated sections take number books in order; the others get 1, 5 or 9 random books
     * depending on the pool size, e.g. a pool of 7 gives 5. Unlike showBookListByTag, books
     * already on screen are not excluded.
     */
    override fun refreshBookList(position: Int, id: Long, number: Int) {
        intArrayMap[id]?.let { list ->
            var clickTimes = typeChangeNumberMap[id] ?: 0
            val observable = Observable.just(list)
                    .compose(RxUtils.bindUntilDestroy(view))
                    .map {
                        if (isPinnedSection(id)) {
                            pickRotatingBooks(number, it, id)
                        } else {
                            if (list.size < 5) {
                                pickRandomBooks(1, it)
                            } else if (list.size < 9) {
                                pickRandomBooks(5, it)
                            } else {
                                pickRandomBooks(9, it)
                            }
                        }
                    }
                    .compose(RxUtils.schedulerIO2Main())
            observable.subscribeEx {
                onSuccess { books ->
                    if (!books.isNullOrEmpty()) {
                        clickTimes++
                        books.forEachIndexed { index, book ->
                            val ntuModel = book.ntuModel
                            // The stride here is number, not the count picked: with number 9 and 5
                            // books returned, the first swap indexes them 10 to 14 and the second
                            // 19 to 23.
                            NtuIndexer.setIndex(ntuModel, number * clickTimes + index + 1)
                            book.ntuModel = ntuModel
                            book.ntuModel.tracing = book.tracing
                        }
                        typeChangeNumberMap[id] = clickTimes
                        view?.replaceBooks(books, position)
                    }
                }
                onError {
                }
            }
        }
    }

    /**
     * Draws distinct books (by equality, through contains) at random until position are gathered,
     * then shuffles them. The list must hold at least position distinct books for the loop to end,
     * and for an empty list the range 0..-1 makes random() throw.
     */
    private fun pickRandomBooks(position: Int, list: List<Book>): List<Book> {
        val cityBooks: MutableList<Book> = mutableListOf()
        val last = list.size - 1
        while (cityBooks.size < position) {
            val index = (0..last).random()
            val element = list[index]
            if (!cityBooks.contains(element)) {
                cityBooks.add(element)
            }
        }

        cityBooks.shuffle()

        return cityBooks
    }

    /**
     * Takes position books in order, starting after the section's saved cursor and wrapping to the
     * start. On the first call the cursor is taken as position - 1, so with 3 per batch and 10
     * books the batches are 3-5, then 6-8, then 9, 0, 1, which skips indexes 0 to 2 at first. The
     * last index used is saved as the next cursor.
     */
    private fun pickRotatingBooks(position: Int, list: List<Book>, value: Long): List<Book> {
        val cityBooks: MutableList<Book> = mutableListOf()
        var index = mChangeIndexArray[value] ?: -1
        if (index == -1) {
            index = position - 1
        }
        val last = list.size
        while (cityBooks.size < position) {
            index++
            index %= last
            cityBooks.add(list[index])
        }

        mChangeIndexArray[value] = index

        return cityBooks
    }

    /**
     * Groups tags into sets of numberFemaleChildrenTags (2 from fillTagGroups) and returns them in
     * order; empty tags or a count of zero or less give no groups.
     */
    private fun groupTagsByGender(tags: List<BookTag>, numberFemaleChildrenTags: Int): ArrayList<List<BookTag>> {
        val rst = ArrayList<List<BookTag>>()
        val seed = Random()

        if (tags.isNotEmpty() && numberFemaleChildrenTags > 0) {
            if (tags.size <= numberFemaleChildrenTags) {
                val mTags = tags.toMutableList()
                val tagsSize = mTags.size
                // When the tags fit in one group, random repeats pad it to a full multiple; e.g.
                // one tag with groups of 2 gains one repeat.
                while (mTags.size % numberFemaleChildrenTags != 0) {
                    mTags.add(mTags[seed.nextInt(tagsSize)])
                }
                rst.add(mTags)
            } else {
                val unifiedTagList: MutableList<BookTag> = ArrayList()
                val genderTag = tags.groupBy {
                    it.origin_gender
                }
                val maleTagList = genderTag[0]
                val femaleTagList = genderTag[1]
                val childrenTagList = genderTag[2]
                // If tags of origin_gender 0 or 1 are missing, tags keep their order and are
                // padded the same way, e.g. 5 tags with groups of 2 gain one repeat to make 6.
                if (maleTagList.isNullOrEmpty() || femaleTagList.isNullOrEmpty()) {
                    val mTags = tags.toMutableList()
                    val tagsSize = mTags.size
                    while (mTags.size % numberFemaleChildrenTags != 0) {
                        mTags.add(mTags[seed.nextInt(tagsSize)])
                    }
                    unifiedTagList.addAll(mTags)
                } else {
                    val maleList = maleTagList!!.toMutableList()
                    val femaleList = femaleTagList!!.toMutableList()
                    val minSize = Math.min(maleList.size, femaleList.size)
                    val maxSize = Math.max(maleList.size, femaleList.size)
                    if (!childrenTagList.isNullOrEmpty()) {
                        if (maxSize == maleTagList.size) {
                            femaleList.addAll(childrenTagList.toMutableList())
                        } else if (minSize == maleTagList.size) {
                            maleList.addAll(childrenTagList.toMutableList())
                        }
                    }
                    // Male and female tags are interleaved pairwise; past the shorter side's
                    // length, the longer side's tag is paired with a random pick from the shorter
                    // side's first minSize tags. With 3 male tags and 1 female tag, the list
                    // becomes m0 f0 m1 f0 m2 f0.
                    for (index in 0 until maxSize) {
                        if (index < minSize) {
                            unifiedTagList.add(maleList[index])
                            unifiedTagList.add(femaleList[index])
                        } else if (maxSize == maleList.size) {
                            unifiedTagList.add(maleList[index])
                            unifiedTagList.add(femaleList[seed.nextInt(minSize)])
                        } else {
                            unifiedTagList.add(maleList[seed.nextInt(minSize)])
                            unifiedTagList.add(femaleList[index])
                        }
                    }
                }

                // The group count comes from the original tag count, and the last group takes
                // everything left over: in the example above, 4 tags give 2 groups, the second
                // holding the remaining four entries.
                val mod = tags.size % numberFemaleChildrenTags
                val groupCount = if (mod != 0) tags.size / numberFemaleChildrenTags + 1 else tags.size / numberFemaleChildrenTags
                (0 until groupCount).forEach {
                    val group: List<BookTag> = if (it < groupCount - 1) {
                        unifiedTagList.subList(it * numberFemaleChildrenTags, (it + 1) * numberFemaleChildrenTags)
                    } else {
                        unifiedTagList.subList(it * numberFemaleChildrenTags, unifiedTagList.size)
                    }
                    rst.add(group)
                }
            }
        }

        return rst
    }

    /**
     * For each section, ntu models are built from the section's ntu and the given nid for its
     * banners and books, and from each ranking's own ntu for that ranking's books; item i takes
     * model i + 1, or an empty model when none was built. Banners without is_crs get crs 0, and
     * labels are given the section's ntu and the nid directly.
     */
    private fun attachNtuModels(list: MutableList<BookCityEntity>?, nid: String?) {
        list?.forEach {
            if (it.banners != null) {
                val requestBuilder = NtuModelBuilder.newRequest()
                requestBuilder.withQuery(it.ntu ?: "")
                requestBuilder.addPageRange(1, (it.banners?.size ?: 0) + 1)
                requestBuilder.withPushId(nid ?: "")
                val models = requestBuilder.buildModels()

                it.banners?.forEachIndexed { index, banner ->
                    banner.ntuModel = models.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                    banner.ntuModel?.crs = banner.is_crs ?: 0
                }
            }

            if (it.books != null) {
                val requestBuilder = NtuModelBuilder.newRequest()
                requestBuilder.withQuery(it.ntu ?: "")
                requestBuilder.addPageRange(1, (it.books?.size ?: 0) + 1)
                requestBuilder.withPushId(nid ?: "")
                val models = requestBuilder.buildModels()

                it.books?.forEachIndexed { index, book ->
                    book.ntuModel = models.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                    book.ntuModel.crs = book.crs
                    book.ntuModel.tracing = book.tracing
                }
            }

            if (it.rankings != null) {
                it.rankings?.forEach { ranking ->
                    val requestBuilder = NtuModelBuilder.newRequest()
                    requestBuilder.withQuery(ranking.ntu ?: "")
                    requestBuilder.addPageRange(1, (ranking.books?.size ?: 0) + 1)
                    requestBuilder.withPushId(nid ?: "")
                    val models = requestBuilder.buildModels()

                    ranking.books?.forEachIndexed { index, book ->
                        book.ntuModel = models.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                        book.ntuModel.crs = book.crs
                        book.ntuModel.tracing = book.tracing
                        book.type = if (EzUtil.isReleaseEnabled()) 2 else 0
                    }
                }
            }

            it.labels?.forEach { label ->
                label.ntu = it.ntu
                label.nid = nid
            }
        }
    }

}
