package com.dalmeria.readerlib.page

/**
 * State of the current chapter in the page factory. Only STATUS_FINISH has pages to draw; the
 * others show a tip text in the middle of the page.
 */
enum class PageStatus {
    STATUS_LOADING,
    STATUS_FINISH,
    STATUS_ERROR,
    STATUS_EMPTY,
    STATUS_PARING,
    STATUS_CATEGORY_EMPTY
}
