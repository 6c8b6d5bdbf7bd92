// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.b;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shortened name of PositionData: a = left, b = top, c = right, d = bottom, e..h the content
 * bounds in the same order; b() is the width.
 */
public class a_2 {
    public int a;
    public int b;
    public int c;
    public int d;
    public int e;
    public int f;
    public int g;
    public int h;

    /** The width. */
    public int b() {
        return c - a;
    }

    public static a_2 of(PositionData data) {
        a_2 result = new a_2();
        result.a = data.mLeft;
        result.b = data.mTop;
        result.c = data.mRight;
        result.d = data.mBottom;
        result.e = data.mContentLeft;
        result.f = data.mContentTop;
        result.g = data.mContentRight;
        result.h = data.mContentBottom;
        return result;
    }

    public PositionData toPositionData() {
        PositionData data = new PositionData();
        data.mLeft = a;
        data.mTop = b;
        data.mRight = c;
        data.mBottom = d;
        data.mContentLeft = e;
        data.mContentTop = f;
        data.mContentRight = g;
        data.mContentBottom = h;
        return data;
    }

    public static List<a_2> of(List<PositionData> list) {
        if (list == null) {
            return null;
        }
        List<a_2> result = new ArrayList<>(list.size());
        for (PositionData data : list) {
            result.add(of(data));
        }
        return result;
    }

    public static List<PositionData> toPositionData(List<a_2> list) {
        if (list == null) {
            return null;
        }
        List<PositionData> result = new ArrayList<>(list.size());
        for (a_2 data : list) {
            result.add(data.toPositionData());
        }
        return result;
    }
}
