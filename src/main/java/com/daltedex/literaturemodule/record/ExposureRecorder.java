package com.daltedex.literaturemodule.record;

import com.daltedex.literaturemodule.global.NtuModelBean;

import java.util.List;

/**
 * 曝光记录接口类
 */

public interface ExposureRecorder {
    /**
     * Record exposure
     *
     * @param location exposure location
     */
    void recordExposure(int position, SimpleAdapter.VisibleLocation location);

    /**
     * 记录一个列表数据的曝光
     * @param list list data
     */
    void recordExposureList(List<? extends NtuModelBean> list);
}
