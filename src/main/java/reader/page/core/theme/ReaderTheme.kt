package reader.page.core.theme

/** The page engine's name for the theme of an ad view in a page. */
typealias ReaderTheme = ads.reader.core.theme.AdTheme
