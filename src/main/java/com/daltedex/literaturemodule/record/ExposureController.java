/*
 * Exposure control contract: reset recorded exposure, record the item at one position of a model
 * list, and react to resume.
 */
package com.daltedex.literaturemodule.record;

import com.daltedex.literaturemodule.global.NtuModelBean;

import java.util.List;

/**
 * 曝光控制接口
 */
public interface ExposureController {
    void resetExposure();

    /**
     * @param position position
     */
    void recordExposureAt(int position, List<? extends NtuModelBean> list);

    void onResume();
}
