/*
 * Parses version strings laid out as main.sub[.increment], then optional feature text and an
 * optional "-NAME[n]" stage marker, into a comparable value, and prints them back in the same
 * layout. parse consumes the string left to right and fills the fields in that order, and toString
 * appends them in that order too. compareTo orders by main, sub, increment, feature, then stage
 * ordinal and stage number. The Number methods expose only main, or main and sub as a decimal.
 */
package com.fenreto.p;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenreto.i.Stage;

public class SDKVersion extends Number implements Comparable<SDKVersion> {

    private static final char STAGE_PREFIX = '-';

    private static final char VERSION_SEPARATOR = '.';

    /**
     * Stage taken from the "-NAME" marker; it stays RELEASE when no marker is found, and then
     * compareTo ignores stageVersion.
     */
    private Stage stage;

    private int main;

    /**
     * Leftover text that is not the numeric part or the stage marker, e.g. "abc" in "2.5.3abc"; it
     * is never null after construction.
     */
    private String feature;

    private int sub;

    private int increment;

    /**
     * Digits right after the stage name; 0 means none, and toString then prints no digits.
     */
    private int stageVersion;

    /**
     * Defaults describe release 1.0 with no feature; parse always overwrites main and sub and
     * keeps the rest unless the input supplies them.
     */
    private SDKVersion() {
        this.main = 1;
        this.sub = 0;
        this.increment = 0;
        this.stage = Stage.RELEASE;
        this.stageVersion = 0;
        this.feature = "";
    }

    /**
     * parse from a formatted string.
     */
    public static SDKVersion parse(String versionString) {
        SDKVersion v = new SDKVersion();
        final String input = versionString;

        // Null and empty input are both rejected, with the raw input as the exception message.
        if (TextUtils.isEmpty(versionString)) {
            throw new NumberFormatException(versionString);
        }

        int idx = versionString.indexOf(VERSION_SEPARATOR);
        // A result of -1 (no '.') or 0 (leading '.') fails, so "7" and ".5" are rejected before
        // any number is read.
        if (idx <= 0) {
            throw new NumberFormatException(versionString);
        }
        // A first character below '0' fails here, e.g. "-1.2" or "+1.2"; other non-digits before
        // the dot are rejected by Integer.parseInt instead.
        if (versionString.charAt(0) < '0') {
            throw new NumberFormatException(versionString);
        }
        v.main = Integer.parseInt(versionString.substring(0, idx));

        // After main, sub is the run of digits that follows the dot, so "1.x" fails because that
        // run is empty.
        versionString = versionString.substring(idx + 1);
        idx = 0;
        while (versionString.length() > idx && Character.isDigit(versionString.charAt(idx))) {
            idx++;
        }
        if (idx == 0) {
            throw new NumberFormatException(input);
        }
        v.sub = Integer.parseInt(versionString.substring(0, idx));
        versionString = versionString.substring(idx);

        // An increment is taken only when a '.' is followed by 1 to 9 digits; idx counts the dot,
        // hence the 2..10 bound, e.g. "1.2.34" gives increment 34. A longer run leaves the dot and
        // digits in place as feature text.
        if (versionString.length() > 0 && versionString.charAt(0) == VERSION_SEPARATOR) {
            idx = 1;
            while (versionString.length() > idx && Character.isDigit(versionString.charAt(idx))) {
                idx++;
            }
            if (idx >= 2 && idx <= 10) {
                // '.' [0-9]{1,9}
                v.increment = Integer.parseInt(versionString.substring(1, idx));
                versionString = versionString.substring(idx);
            }
        }

        // Non-release stages are tried in declaration order, and the first whose "-NAME" occurs
        // anywhere in the remainder wins.
        for (Stage stage : Stage.values()) {
            if (!Stage.RELEASE.equals(stage) && versionString.contains(STAGE_PREFIX + stage.name())) {
                v.stage = stage;
                int prefixIdx = versionString.indexOf(STAGE_PREFIX + stage.name());
                // idx starts just past "-NAME"; digits found there become stageVersion, and none
                // gives 0.
                idx = prefixIdx + stage.name().length() + 1;
                while (versionString.length() > idx && Character.isDigit(versionString.charAt(idx))) {
                    idx++;
                }
                if (idx > (prefixIdx + stage.name().length() + 1)) {
                    v.stageVersion = Integer.parseInt(versionString.substring(
                            prefixIdx + stage.name().length() + 1, idx));
                } else {
                    v.stageVersion = 0;
                }
                // Text before the marker wins; text after the stage digits is kept only when
                // nothing precedes the marker, and any other text is dropped.
                if (prefixIdx > 0) {
                    // feature text precedes the stage marker
                    v.feature = versionString.substring(0, prefixIdx);
                } else {
                    // feature text follows the stage marker
                    v.feature = versionString.substring(idx);
                }
                break;
            }
        }

        // With no marker, the whole remainder becomes the feature, e.g. "1.2rc" gives feature
        // "rc".
        if (Stage.RELEASE.equals(v.stage)) {
            v.feature = versionString;
        }

        return v;
    }

    @Override
    public double doubleValue() {
        // Only main and sub are used, so "1.10.3" gives 1.1, the same value as "1.1".
        return Double.parseDouble(this.main + "" + VERSION_SEPARATOR + this.sub);
    }

    @Override
    public boolean equals(Object o) {
        // Two versions are equal when compareTo finds every compared field equal; for release
        // versions stageVersion is not compared.
        return o instanceof SDKVersion && this.compareTo((SDKVersion) o) == 0;
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(this.main + "" + VERSION_SEPARATOR + this.sub);
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public int intValue() {
        // Truncates to main; "3.9" gives 3.
        return this.main;
    }

    @Override
    public long longValue() {
        return this.main;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.main).append(VERSION_SEPARATOR).append(this.sub);
        // An increment of 0 is left out, so parsing "1.2.0" prints "1.2".
        if (this.increment != 0) {
            sb.append(VERSION_SEPARATOR).append(this.increment);
        }
        sb.append(this.feature);

        if (!Stage.RELEASE.equals(this.stage)) {
            sb.append(STAGE_PREFIX).append(this.stage.name());
            if (this.stageVersion != 0) {
                sb.append(this.stageVersion);
            }
        }

        return sb.toString();
    }

    @Override
    public int compareTo(@NonNull SDKVersion another) {
        if (this.main != another.main) {
            return this.main - another.main;
        }
        if (this.sub != another.sub) {
            return this.sub - another.sub;
        }
        if (this.increment != another.increment) {
            return this.increment - another.increment;
        }
        // Feature text is compared lexicographically before stage, so a feature difference decides
        // the order even when the stages differ.
        if (!TextUtils.equals(this.feature, another.feature)) {
            return this.feature.compareTo(another.feature);
        }
        if (!this.stage.equals(another.stage)) {
            // Stage order follows the enum's declaration order.
            return this.stage.ordinal() - another.stage.ordinal();
        }
        // Two release versions with the same earlier fields are equal whatever their stageVersion.
        if (Stage.RELEASE.equals(this.stage)) {
            return 0;
        }
        return this.stageVersion - another.stageVersion;
    }
}
