// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/** Shortened name of IPagerIndicator: a(list) = onPositionDataProvide, over the shortened position data. */
public interface c_2 extends IPagerIndicator {
    void a(List<net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2> dataList);

    @Override
    default void onPositionDataProvide(List<PositionData> dataList) {
        a(net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2.of(dataList));
    }
}
