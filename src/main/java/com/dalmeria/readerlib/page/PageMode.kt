package com.dalmeria.readerlib.page

/**
 * How a page turn is animated. The ordinal is stored in the reader settings, so new modes go at
 * the end.
 */
enum class PageMode {
    SIMULATION,
    COVER,
    SLIDE,
    NONE,
    SCROLL,
    SIMULATIONEXP
}
