package reader.page.core.callback

/** The page engine's names for the reader-ad callbacks (the same types as in ads.reader.core). */
typealias AdDrawListener = ads.reader.core.callback.AdDrawListener
typealias BookIdProvider = ads.reader.core.callback.BookIdProvider
