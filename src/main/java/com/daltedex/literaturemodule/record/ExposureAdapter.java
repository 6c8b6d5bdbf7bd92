package com.daltedex.literaturemodule.record;

import android.view.View;

/**
 * Adapter side of the exposure reporting
 */
public interface ExposureAdapter<V>
{
    /**
     * @return header view count
     */
    int getHeaderCount();

    /**
     * @return bottom offset of exposure
     */
    int getBottomOffset();

    /**
     * @param view RecyclerView child view
     *
     * @return true if the child view is a header view, otherwise return false
     */
    boolean isHeaderView(View view);

    /**
     * @return footer view count
     */
    int getFooterCount();

    /**
     * @param view RecyclerView child view
     *
     * @return true if the child view is a footer view, otherwise return false
     */
    boolean isFooterView(View view);

    /**
     * Callback on exposure error occurs
     */
    void onExposureError(Exception ex);

    /**
     * 完成一次曝光的回调
     */
    void onExposureFinished();
}
