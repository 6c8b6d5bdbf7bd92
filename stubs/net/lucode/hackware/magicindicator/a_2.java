// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/** Shortened name of FragmentContainerHelper, over the shortened position data type. */
public class a_2 {

    /** Shortened name of getImitativePositionData. */
    public static net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2 a(
            List<net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2> list, int index) {
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        int last = list.size() - 1;
        PositionData reference = list.get(index < 0 ? 0 : last).toPositionData();
        PositionData imitated = FragmentContainerHelper.getImitativePositionData(
                java.util.Collections.singletonList(reference), index < 0 ? index : index - last);
        return net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2.of(imitated);
    }
}
