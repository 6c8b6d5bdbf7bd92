package com.daltedex.literaturemodule.record;

/**
 * 曝光记录提供者接口
 * 需要对曝光事件做上报的 View 和 ViewHolder 都需要实现
 */

public interface RecorderProvider
{
    /**
     * ExposureHelper casts each visible child, or its ViewHolder, to this type.
     */
    ExposureRecorder getRecorderHelper();
}
