package com.daltedex.literaturemodule.shorts.listener

/**
 * The favourite/subscribe listener of ShortFavoriteManager is ShortsProgressListener under the
 * name its callers import (same three callbacks: favorited id and time, removed id, subscribed id).
 */
typealias IShortFavoriteListener = ShortsProgressListener
