/*
 * Callback through which a PageTrackTD page-track record is handed to an implementation.
 */
package com.daltedex.literaturemodule.aop.record;

import com.daltedex.literaturemodule.aop.model.PageTrackTD;

public interface PageTrackRecorder {
    void onPageTrack(PageTrackTD pageTrackTD);
}
