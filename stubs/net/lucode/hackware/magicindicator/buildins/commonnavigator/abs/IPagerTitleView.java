// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/** One tab title; told when it becomes (de)selected and how far a swipe has moved it. */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** leavePercent runs from 0 (still selected) to 1 (fully left). */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** enterPercent runs from 0 (not selected) to 1 (fully selected). */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
