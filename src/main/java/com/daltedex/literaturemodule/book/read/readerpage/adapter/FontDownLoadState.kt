package com.daltedex.literaturemodule.book.read.readerpage.adapter

/** Download/use state of one row of the font list (FontSettingActivity, FontSettingAdapter). */
enum class FontDownLoadState {
    DOWNLOAD, DOWNLOADING, CONTINUE, USE, USEING
}
