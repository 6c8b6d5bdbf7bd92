/*
 * Loads the new-book sections for a channel and reshapes them before handing them to
 * NewBookViewContract. fetchBookPart1 translates the activity's channel id to a model channel and
 * asks NewBookModel for a stream. In a map step it tags every section with that channel, turns
 * type-3 sort data into a name-to-books map, attaches tracing models to books, and expands the
 * first type-4 section. The result is bound to the view's lifecycle, switched by applySchedulers,
 * and delivered as showBooks for a non-empty list or onLoadFailed for an empty list or an error.
 * reportSections has to run after the type-3 rebuild because it reads sortMap, not sortData.
 */
package com.daltedex.literaturemodule.book.store.newbook

import android.text.TextUtils
import com.cloud.noveltracer.NtuTracer
import com.daltedex.library.mvp.presenter.BaseMvpPresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookModel
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookPresenterContract
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookViewContract
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookResult
import com.daltedex.literaturemodule.book.store.newbook.model.NewBookModelImpl
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Function

class StoreNewBookPresenter : BaseMvpPresenter<NewBookViewContract, NewBookModel>(), NewBookPresenterContract {
    override fun getModelClass(): Class<out NewBookModel> {
        return NewBookModelImpl::class.java
    }

    /**
     * ARGS_CHANNELID_MALE becomes 0, 103 becomes 1, and any other id keeps the initial 0.
     */
    override fun fetchBookPart1(id: Int) {
        var channelId = 0
        when (id) {
            StoreNewBookActivity.ARGS_CHANNELID_MALE -> {
                channelId = 0
            }
            103 -> {
                channelId = 1
            }
        }
        model?.let { model ->
            model.fetchNewBook(channelId)?.let {
                it.map(object : Function<NewBookResult, List<NewBookEntity>> {
                    override fun apply(result: NewBookResult): List<NewBookEntity>? {
                        var sections = result.sections
                        sections?.let {
                            for (entity in it) {
                                // gender stores the translated channel (0 or 1), not the
                                // activity's id.
                                entity.gender = channelId
                                if (entity.type == 3) {
                                    val sortMap = linkedMapOf<String, List<Book>>()
                                    // At most 10 tabs are kept, each with at most 8 books. A tab
                                    // is dropped when its name is null or empty or when it has no
                                    // books. A repeated name overwrites the earlier books, but the
                                    // linked map keeps the first occurrence's tab position.
                                    entity.sortData?.take(10)?.let {
                                        for (bean in it) {
                                            val tabName = bean.name ?: ""
                                            val books = bean.books?.take(8)
                                            if (!TextUtils.isEmpty(tabName) && books != null && !books.isEmpty()) {
                                                sortMap[tabName] = books
                                            }
                                        }
                                    }
                                    // sortData is cleared, so only sortMap carries the tab data
                                    // onward.
                                    entity.sortData = null
                                    entity.sortMap = sortMap
                                }
                            }
                        }
                        // Tracing is skipped entirely when the result has no nid.
                        result.nid?.let {
                            reportSections(sections, it)
                        }
                        // Only the first type-4 section is expanded. This happens after
                        // reportSections, so the appended type-41 entries are not traced
                        // themselves; they hold the same Book objects that already got an ntuModel
                        // through the type-4 section.
                        val bannerEntity = sections?.firstOrNull {
                            it.type == 4
                        }
                        // each book of the type-4 section is appended as its own type-41 entry
                        bannerEntity?.let {
                            bannerEntity.books?.let { books ->
                                for (book in books) {
                                    val entity = NewBookEntity()
                                    entity.ntu = bannerEntity.ntu
                                    entity.type = 41
                                    entity.book = book
                                    entity.gender = bannerEntity.gender
                                    sections?.add(entity)
                                }
                            }
                        }
                        return sections
                    }
                }
                )?.compose(SchedulerUtils.bindLifecycle(view))
                    ?.compose(SchedulerUtils.applySchedulers())
                    ?.let {
                        RxUtils.subscribeEx(it) {
                            onNext {
                                // A null or empty list counts as a failure, so the view gets
                                // onLoadFailed instead of an empty showBooks.
                                if ((it?.size ?: 0) > 0) {
                                    it?.let { view?.showBooks(it) }
                                } else {
                                    view?.onLoadFailed()
                                }
                            }
                            onError { view?.onLoadFailed() }
                        }
                    }
            }
        }
    }

    /**
     * Builds one recorder for the whole list, with positions starting at 1. For 3 books the call
     * is setRange(1, 4), and the book at index i reads entry i + 1. A missing entry falls back to
     * NtuTracer.defaultNtuModel(), and each book's crs is copied into its model after assignment.
     * A null type becomes an empty string, and null books still builds the recorder but tags
     * nothing.
     */
    fun attachNtuModels(type: String?, nid: String, books: List<Book>?) {
        val builder = NtuTracer.newRecorder()
        builder.setNtu(type ?: "")
        builder.setRange(1, (books?.size ?: 0) + 1)
        builder.setNid(nid)
        val ntuModels = builder.build()
        books?.forEachIndexed { index, book ->
            var ntuModel = ntuModels?.get(index + 1)
            if (ntuModel == null) {
                ntuModel = NtuTracer.defaultNtuModel()
            }
            book.ntuModel = ntuModel
            book.ntuModel.crs = book.crs

        }
    }

    /**
     * Type 1 tags each top block's books separately with that block's ntu. Type 3 flattens all
     * sortMap tabs into one list, so positions run across tabs in map order. Types 2 and 4 tag
     * their own books, and any other type, including 41, is left alone.
     */
    private fun reportSections(sections: MutableList<NewBookEntity>?, nid: String) {
        sections?.let {
            for (entity in it) {
                if (entity.type == 1) {
                    entity.topData?.let {
                        for (top in it) {
                            attachNtuModels(top.ntu, nid, top.books)
                        }
                    }
                } else if (entity.type == 2) {
                    attachNtuModels(entity.ntu, nid, entity.books)
                } else if (entity.type == 3) {
                    val books = mutableListOf<Book>()
                    entity.sortMap?.values?.forEach {
                        books.addAll(it)
                    }
                    attachNtuModels(entity.ntu, nid, books)
                } else if (entity.type == 4) {
                    attachNtuModels(entity.ntu, nid, entity.books)
                }
            }
        }
    }
}
