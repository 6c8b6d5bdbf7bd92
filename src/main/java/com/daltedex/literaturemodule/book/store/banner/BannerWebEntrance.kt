/*
 * Serializable holder of one mutable url; toString prints it in quotes.
 */
package com.daltedex.literaturemodule.book.store.banner

import java.io.Serializable

class BannerWebEntrance(
    var url: String
) : Serializable {
    override fun toString(): String {
        return "BannerWebEntrance(url='$url')"
    }
}
