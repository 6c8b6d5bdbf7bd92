// Stand-in for the zhpan view-pager indicator library (com.zhpan.indicator), which Maven Central
// does not serve under this package. It holds the indicator's slider measures that
// com.zhpan.indicator.util.IndicatorUtils reads.
package com.zhpan.indicator.option;

/** The slider measures of a page indicator, in pixels. */
public class IndicatorOptions {
    private float normalSliderWidth;
    private float sliderGap;

    public float getNormalSliderWidth() { return normalSliderWidth; }

    public void setNormalSliderWidth(float width) { normalSliderWidth = width; }

    public float getSliderGap() { return sliderGap; }

    public void setSliderGap(float gap) { sliderGap = gap; }
}
