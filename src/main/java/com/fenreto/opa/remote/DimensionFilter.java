package com.fenreto.opa.remote;

import androidx.annotation.NonNull;

import com.fenreto.opa.response.ComparableDimension;
import com.fenreto.opa.response.Dimension;
import com.fenreto.p.SDKVersion;

import java.util.Arrays;

/**
 * Matches one string value against a dimension's rules. Every rule must hold, and a null rule
 * always passes.
 */
public class DimensionFilter {
    // The names the push target check calls: plain dimensions by include/exclude, comparable
    // ones by number bounds, versions by version bounds.
    static boolean matches(@NonNull Dimension d, String ucData) {
        return matchDimension(d, ucData);
    }

    static boolean matches(@NonNull ComparableDimension d, String ucData) {
        return matchNumberDimension(d, ucData);
    }

    static boolean matchesVersion(@NonNull ComparableDimension d, String ucData) {
        return matchVersionDimension(d, ucData);
    }

    /**
     * include:  符合该白名单的 (eg: include 为 null，则不过滤)
     * exclude:  不命中该黑名单的（eg: exclude 为 null，则不过滤）
     */
    static boolean matchDimension(@NonNull Dimension d, String ucData) {
        // An empty include array rejects every value. An empty exclude array rejects none.
        return matchInclude(ucData, d.getInclude()) && matchExclude(ucData, d.getExclude());
    }

    /**
     * include:  符合该白名单的 (eg: include 为 null，则不过滤)
     * exclude:  不命中该黑名单的（eg: exclude 为 null，则不过滤）
     * ge: 得比 ge 参数中的数值大 (eg: ge 为 null，则不过滤）
     * le:  得比 les 参数中的数值小 (eg: les 为 null，则不过滤）
     * gt: V相对值大于操作(eg: Gt 为 null，则不过滤）
     * lt: V相对值小于操作(eg: lt 为 null，则不过滤）
     */
    static boolean matchVersionDimension(@NonNull ComparableDimension d, String ucData) {
        // Version bounds follow SDKVersion ordering. If a value or bound fails to parse, that
        // bound fails, and so does the whole match.
        return matchInclude(ucData, d.getInclude()) && matchExclude(ucData, d.getExclude()) && matchVersionGe(ucData, d.getGe())
                && matchVersionLe(ucData, d.getLe()) && matchVersionGt(ucData, d.getGt()) && matchVersionLt(ucData, d.getLt());
    }

    /**
     * include:  符合该白名单的 (eg: include 为 null，则不过滤)
     * exclude:  不命中该黑名单的（eg: exclude 为 null，则不过滤）
     * ge: 得比 ge 参数中的数值大 (eg: ge 为 null，则不过滤）
     * le:  得比 les 参数中的数值小 (eg: les 为 null，则不过滤）
     * gt: V相对值大于操作(eg: Gt 为 null，则不过滤）
     * lt: V相对值小于操作(eg: lt 为 null，则不过滤）
     */
    static boolean matchNumberDimension(@NonNull ComparableDimension d, String ucData) {

        // Numeric bounds are compared as long. Example: ucData "5" with ge "3" and lt "10"
        // matches, but gt "5" does not because it is strict. Non-numeric text, text out of long
        // range, or a null ucData fails any bound that is set.
        return matchInclude(ucData, d.getInclude()) && matchExclude(ucData, d.getExclude()) && matchLongGe(ucData, d.getGe())
                && matchLongLe(ucData, d.getLe()) && matchLong(ucData, d.getGt()) && matchLongLt(ucData, d.getLt());
    }

    /**
     * Strict greater-than. This is the numeric counterpart of matchVersionGt.
     */
    private static boolean matchLong(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            return Long.parseLong(ucData) > Long.parseLong(matchValue);
        } catch (NumberFormatException ex) {
            return false ;
        }
    }

    private static boolean matchVersionGt(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            SDKVersion sdkVersion = SDKVersion.parse(ucData);
            SDKVersion sdkVersion2 = SDKVersion.parse(matchValue);
            return sdkVersion.compareTo(sdkVersion2) > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean matchLongLe(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            return Long.parseLong(ucData) <= Long.parseLong(matchValue);
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean matchVersionLe(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            SDKVersion sdkVersion = SDKVersion.parse(ucData);
            SDKVersion sdkVersion2 = SDKVersion.parse(matchValue);
            return sdkVersion.compareTo(sdkVersion2) <= 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean matchLongLt(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            return Long.parseLong(ucData) < Long.parseLong(matchValue);
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean matchVersionLt(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            SDKVersion sdkVersion = SDKVersion.parse(ucData);
            SDKVersion sdkVersion2 = SDKVersion.parse(matchValue);
            return sdkVersion.compareTo(sdkVersion2) < 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean matchInclude(String ucData, String[] include) {
        // Uses exact, case-sensitive equals. A null ucData matches only a null entry.
        return include == null || Arrays.asList(include).contains(ucData);
    }

    private static boolean matchExclude(String ucData, String[] exclude) {

        return exclude == null || !Arrays.asList(exclude).contains(ucData);
    }

    private static boolean matchVersionGe(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            SDKVersion sdkVersion = SDKVersion.parse(ucData);
            SDKVersion sdkVersion2 = SDKVersion.parse(matchValue);
            return sdkVersion.compareTo(sdkVersion2) >= 0;
        } catch (Exception ex) {

            return false;
        }
    }

    private static boolean matchLongGe(String ucData, String matchValue) {
        if (matchValue == null) {
            return true;
        }
        try {
            return Long.parseLong(ucData) >= Long.parseLong(matchValue);
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
