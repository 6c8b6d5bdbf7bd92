package com.fenreto.i;

/** How a page record ends: the user moved to another page, paused the session, or closed it. */
public enum PageEndType {
    PAGE_TRANSFOR, PAUSE, CLOSE
}
