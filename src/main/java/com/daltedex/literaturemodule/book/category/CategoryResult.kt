package com.daltedex.literaturemodule.book.category

/**
 * One page of a category listing with the filter lists the header shows
 * (classifications, finished state, sort orders, word counts) and the tags.
 */
class CategoryResult {
    var page_info: PageInfo? = null
    var classficationBooks: List<CategoryBook>? = null
    var tags: List<Tag>? = null
    var bookFinished: List<BookFinished>? = null
    var sortTitle: List<SortTitle>? = null
    var bookWordsNum: List<BookWordsNum>? = null
    var classifications: List<Category>? = null

    class PageInfo {
        var page: Int = 0
        var total_page: Int = 0
    }
}
