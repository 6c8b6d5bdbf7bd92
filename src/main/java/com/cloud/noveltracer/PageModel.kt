package com.cloud.noveltracer

/**
 * 总页数，当前页，总字数，类型： (string值，txt，tuwen，embedded，push)
 */

data class PageModel(
    var chapter_pages: Int,
    var current_page: Int,
    var characters: Int = 0,
    var page_type: String = "TXT",
    var chapter_id: Int = -1,
    var atst_type: String = "",
    var bookId: Long = 0L,
)
