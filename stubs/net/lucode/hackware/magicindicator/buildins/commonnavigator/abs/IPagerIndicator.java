// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/** The moving mark under the tabs. */
public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** Called after each layout with the bounds of every tab. */
    void onPositionDataProvide(List<PositionData> dataList);
}
