package com.daltedex.literaturemodule.book.read.catalog

/** The reader's catalog listener: a chapter tap in the drawer catalog (same role as ChapterClickListener). */
interface OnCatalogClickListener : ChapterClickListener
