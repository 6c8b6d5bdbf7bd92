/*
 * Fixed palettes of Android resource ids for the reader page, one enum constant per palette, each
 * holding 39 color ids and one drawable id. Each constant passes its 40 ids by position to the
 * private constructor, which stores them in final fields that the getters return unchanged. The
 * values are resource ids from R, not resolved color values, so a caller still has to look them up
 * through a Context or Resources before drawing. Nothing is computed or changed after class
 * initialization, and WHITE and BLACK are built mostly from the same yellow ids that YELLOW uses.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.daltedex.literaturemodule.R;

public enum PageColor {
    /**
     * All 40 arguments come from the yellow resource family in slot order, and the eighth argument
     * is the new_08 id, so getColor8 returns read_yellow_new_08.
     */
    YELLOW(
            R.color.read_yellow_01,
            R.color.read_yellow_02,
            R.color.read_yellow_03,
            R.color.read_yellow_04,
            R.color.read_yellow_05,
            R.color.read_yellow_06,
            R.color.read_yellow_07,
            R.color.read_yellow_new_08,
            R.color.read_yellow_09,
            R.color.read_yellow_10,
            R.color.read_yellow_11,
            R.color.read_yellow_12,
            R.color.read_yellow_13,
            R.color.read_yellow_14,
            R.color.read_yellow_15,
            R.color.read_yellow_16,
            R.color.read_yellow_17,
            R.color.read_yellow_18,
            R.color.read_yellow_19,
            R.color.read_yellow_20,
            R.color.read_yellow_21,
            R.color.read_yellow_22,
            R.color.read_yellow_23,
            R.color.read_yellow_24,
            R.color.read_yellow_25,
            R.color.read_yellow_26,
            R.color.read_yellow_27,
            R.color.read_yellow_28,
            R.color.read_yellow_29,
            R.color.read_yellow_30,
            R.color.read_yellow_31,
            R.color.read_yellow_32,
            R.color.read_yellow_33,
            R.color.read_yellow_exp,
            R.color.read_yellow_exp_10,
            R.color.read_yellow_exp_20,
            R.color.read_yellow_exp_30,
            R.color.read_yellow_exp_50,
            R.color.read_yellow_exp_accent,
            R.drawable.read_yellow_drawable_06
    ),
    /**
     * Same slot layout as YELLOW with a pink resource in every position, including
     * read_pink_new_08 in slot 8 and its own drawable in slot 40.
     */
    PINK(
            R.color.read_pink_01,
            R.color.read_pink_02,
            R.color.read_pink_03,
            R.color.read_pink_04,
            R.color.read_pink_05,
            R.color.read_pink_06,
            R.color.read_pink_07,
            R.color.read_pink_new_08,
            R.color.read_pink_09,
            R.color.read_pink_10,
            R.color.read_pink_11,
            R.color.read_pink_12,
            R.color.read_pink_13,
            R.color.read_pink_14,
            R.color.read_pink_15,
            R.color.read_pink_16,
            R.color.read_pink_17,
            R.color.read_pink_18,
            R.color.read_pink_19,
            R.color.read_pink_20,
            R.color.read_pink_21,
            R.color.read_pink_22,
            R.color.read_pink_23,
            R.color.read_pink_24,
            R.color.read_pink_25,
            R.color.read_pink_26,
            R.color.read_pink_27,
            R.color.read_pink_28,
            R.color.read_pink_29,
            R.color.read_pink_30,
            R.color.read_pink_31,
            R.color.read_pink_32,
            R.color.read_pink_33,
            R.color.read_pink_exp,
            R.color.read_pink_exp_10,
            R.color.read_pink_exp_20,
            R.color.read_pink_exp_30,
            R.color.read_pink_exp_50,
            R.color.read_pink_exp_accent,
            R.drawable.read_pink_drawable_06
    ),
    /**
     * Follows the YELLOW layout slot for slot with green resources only, so no id here is shared
     * with another constant.
     */
    GREEN(
            R.color.read_green_01,
            R.color.read_green_02,
            R.color.read_green_03,
            R.color.read_green_04,
            R.color.read_green_05,
            R.color.read_green_06,
            R.color.read_green_07,
            R.color.read_green_new_08,
            R.color.read_green_09,
            R.color.read_green_10,
            R.color.read_green_11,
            R.color.read_green_12,
            R.color.read_green_13,
            R.color.read_green_14,
            R.color.read_green_15,
            R.color.read_green_16,
            R.color.read_green_17,
            R.color.read_green_18,
            R.color.read_green_19,
            R.color.read_green_20,
            R.color.read_green_21,
            R.color.read_green_22,
            R.color.read_green_23,
            R.color.read_green_24,
            R.color.read_green_25,
            R.color.read_green_26,
            R.color.read_green_27,
            R.color.read_green_28,
            R.color.read_green_29,
            R.color.read_green_30,
            R.color.read_green_31,
            R.color.read_green_32,
            R.color.read_green_33,
            R.color.read_green_exp,
            R.color.read_green_exp_10,
            R.color.read_green_exp_20,
            R.color.read_green_exp_30,
            R.color.read_green_exp_50,
            R.color.read_green_exp_accent,
            R.drawable.read_green_drawable_06
    ),
    /**
     * Uses blue resources in all 40 slots in the same order as YELLOW, with read_blue_new_08 in
     * slot 8.
     */
    BLUE(
            R.color.read_blue_01,
            R.color.read_blue_02,
            R.color.read_blue_03,
            R.color.read_blue_04,
            R.color.read_blue_05,
            R.color.read_blue_06,
            R.color.read_blue_07,
            R.color.read_blue_new_08,
            R.color.read_blue_09,
            R.color.read_blue_10,
            R.color.read_blue_11,
            R.color.read_blue_12,
            R.color.read_blue_13,
            R.color.read_blue_14,
            R.color.read_blue_15,
            R.color.read_blue_16,
            R.color.read_blue_17,
            R.color.read_blue_18,
            R.color.read_blue_19,
            R.color.read_blue_20,
            R.color.read_blue_21,
            R.color.read_blue_22,
            R.color.read_blue_23,
            R.color.read_blue_24,
            R.color.read_blue_25,
            R.color.read_blue_26,
            R.color.read_blue_27,
            R.color.read_blue_28,
            R.color.read_blue_29,
            R.color.read_blue_30,
            R.color.read_blue_31,
            R.color.read_blue_32,
            R.color.read_blue_33,
            R.color.read_blue_exp,
            R.color.read_blue_exp_10,
            R.color.read_blue_exp_20,
            R.color.read_blue_exp_30,
            R.color.read_blue_exp_50,
            R.color.read_blue_exp_accent,
            R.drawable.read_blue_drawable_06
    ),
    /**
     * Mostly reuses YELLOW's ids. Only slots 4, 6, 8 and 13 and the six exp slots take white
     * resources, and the drawable is read_yellow_drawable_06, the same one YELLOW uses. Slots 4
     * and 13 both receive read_white_main_13, so getColor4 and getColor13 return the same id here.
     * Editing a shared yellow resource therefore changes WHITE as well as YELLOW.
     */
    WHITE(
            R.color.read_yellow_01,
            R.color.read_yellow_02,
            R.color.read_yellow_03,
            R.color.read_white_main_13,
            R.color.read_yellow_05,
            R.color.read_white_06,
            R.color.read_yellow_07,
            R.color.read_white_new_08,
            R.color.read_yellow_09,
            R.color.read_yellow_10,
            R.color.read_yellow_11,
            R.color.read_yellow_12,
            R.color.read_white_main_13,
            R.color.read_yellow_14,
            R.color.read_yellow_15,
            R.color.read_yellow_16,
            R.color.read_yellow_17,
            R.color.read_yellow_18,
            R.color.read_yellow_19,
            R.color.read_yellow_20,
            R.color.read_yellow_21,
            R.color.read_yellow_22,
            R.color.read_yellow_23,
            R.color.read_yellow_24,
            R.color.read_yellow_25,
            R.color.read_yellow_26,
            R.color.read_yellow_27,
            R.color.read_yellow_28,
            R.color.read_yellow_29,
            R.color.read_yellow_30,
            R.color.read_yellow_31,
            R.color.read_yellow_32,
            R.color.read_yellow_33,
            R.color.read_white_exp,
            R.color.read_white_exp_10,
            R.color.read_white_exp_20,
            R.color.read_white_exp_30,
            R.color.read_white_exp_50,
            R.color.read_white_exp_accent,
            R.drawable.read_yellow_drawable_06
    ),
    /**
     * Also built on YELLOW's ids, with black resources only in slots 3, 4, 6, 8 and 25, the six
     * exp slots and the drawable. The black names do not follow slot numbers: slot 3 gets
     * read_black_04, slot 4 read_black_16, slot 6 read_black_03 and slot 25 read_black_20. A black
     * id therefore lands in a field by its position in this list, not by its name.
     */
    BLACK(
            R.color.read_yellow_01,
            R.color.read_yellow_02,
            R.color.read_black_04,
            R.color.read_black_16,
            R.color.read_yellow_05,
            R.color.read_black_03,
            R.color.read_yellow_07,
            R.color.read_black_new_08,
            R.color.read_yellow_09,
            R.color.read_yellow_10,
            R.color.read_yellow_11,
            R.color.read_yellow_12,
            R.color.read_yellow_13,
            R.color.read_yellow_14,
            R.color.read_yellow_15,
            R.color.read_yellow_16,
            R.color.read_yellow_17,
            R.color.read_yellow_18,
            R.color.read_yellow_19,
            R.color.read_yellow_20,
            R.color.read_yellow_21,
            R.color.read_yellow_22,
            R.color.read_yellow_23,
            R.color.read_yellow_24,
            R.color.read_black_20,
            R.color.read_yellow_26,
            R.color.read_yellow_27,
            R.color.read_yellow_28,
            R.color.read_yellow_29,
            R.color.read_yellow_30,
            R.color.read_yellow_31,
            R.color.read_yellow_32,
            R.color.read_yellow_32,
            R.color.read_black_exp,
            R.color.read_black_exp_10,
            R.color.read_black_exp_20,
            R.color.read_black_exp_30,
            R.color.read_black_exp_50,
            R.color.read_black_exp_accent,
            R.drawable.read_black_drawable_06
    );

    /**
     * The fields are declared in name order (color1, color10, color11 and so on), not in slot
     * order. Only the constructor's parameter order links an argument to a field, so inserting or
     * removing an argument in one constant's list shifts every later slot of that constant.
     */
    private final int color1;
    private final int color10;
    private final int color11;
    private final int color12;
    private final int color13;
    private final int color14;
    private final int color15;
    private final int color16;
    private final int color17;
    private final int color18;
    private final int color19;
    private final int color2;
    private final int color20;
    private final int color21;
    private final int color22;
    private final int color23;
    private final int color24;
    private final int color25;
    private final int color26;
    private final int color27;
    private final int color28;
    private final int color29;
    private final int color3;
    private final int color30;
    private final int color31;
    private final int color32;
    private final int color33;
    private final int color4;
    private final int color5;
    private final int color6;
    private final int color7;
    private final int color8;
    private final int color9;
    /**
     * These six fields take arguments 34 to 39, after the 33 numbered slots and before the
     * drawable.
     */
    private final int colorexp;
    private final int colorexp10;
    private final int colorexp20;
    private final int colorexp30;
    private final int colorexp50;
    private final int colorexpAccent;
    /**
     * The only drawable id, taken from the fortieth argument. It must be resolved as a drawable,
     * not as a color.
     */
    private final int drawable6;

    /**
     * Each parameter is assigned to the field of the same name, one to one. The annotations only
     * drive lint checks on the literal arguments, and nothing is checked at run time.
     * colorexpAccent carries no annotation.
     */
    private PageColor(
            @ColorRes int color1,
            @ColorRes int color2,
            @ColorRes int color3,
            @ColorRes int color4,
            @ColorRes int color5,
            @ColorRes int color6,
            @ColorRes int color7,
            @ColorRes int color8,
            @ColorRes int color9,
            @ColorRes int color10,
            @ColorRes int color11,
            @ColorRes int color12,
            @ColorRes int color13,
            @ColorRes int color14,
            @ColorRes int color15,
            @ColorRes int color16,
            @ColorRes int color17,
            @ColorRes int color18,
            @ColorRes int color19,
            @ColorRes int color20,
            @ColorRes int color21,
            @ColorRes int color22,
            @ColorRes int color23,
            @ColorRes int color24,
            @ColorRes int color25,
            @ColorRes int color26,
            @ColorRes int color27,
            @ColorRes int color28,
            @ColorRes int color29,
            @ColorRes int color30,
            @ColorRes int color31,
            @ColorRes int color32,
            @ColorRes int color33,
            @ColorRes int colorexp,
            @ColorRes int colorexp10,
            @ColorRes int colorexp20,
            @ColorRes int colorexp30,
            @ColorRes int colorexp50,
            int colorexpAccent,
            @DrawableRes int drawable6
    ) {
        // The assignments run in parameter order. Every field is final, so each must be assigned
        // exactly once here or the enum will not compile.
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.color6 = color6;
        this.color7 = color7;
        this.color8 = color8;
        this.color9 = color9;
        this.color10 = color10;
        this.color11 = color11;
        this.color12 = color12;
        this.color13 = color13;
        this.color14 = color14;
        this.color15 = color15;
        this.color16 = color16;
        this.color17 = color17;
        this.color18 = color18;
        this.color19 = color19;
        this.color20 = color20;
        this.color21 = color21;
        this.color22 = color22;
        this.color23 = color23;
        this.color24 = color24;
        this.color25 = color25;
        this.color26 = color26;
        this.color27 = color27;
        this.color28 = color28;
        this.color29 = color29;
        this.color30 = color30;
        this.color31 = color31;
        this.color32 = color32;
        this.color33 = color33;
        this.colorexp = colorexp;
        this.colorexp10 = colorexp10;
        this.colorexp20 = colorexp20;
        this.colorexp30 = colorexp30;
        this.colorexp50 = colorexp50;
        this.colorexpAccent = colorexpAccent;
        this.drawable6 = drawable6;
    }

    /**
     * Returns the stored resource id as is, which must go through a resource lookup such as
     * ContextCompat.getColor before it can be used as a color. YELLOW, WHITE and BLACK all return
     * read_yellow_01 here.
     */
    public final int getColor1() {
        return this.color1;
    }

    public final int getColor10() {
        return this.color10;
    }

    public final int getColor11() {
        return this.color11;
    }

    public final int getColor12() {
        return this.color12;
    }

    /**
     * For WHITE this returns read_white_main_13, the same id as getColor4. The other constants
     * return their own family's 13 id.
     */
    public final int getColor13() {
        return this.color13;
    }

    public final int getColor14() {
        return this.color14;
    }

    public final int getColor15() {
        return this.color15;
    }

    public final int getColor16() {
        return this.color16;
    }

    public final int getColor17() {
        return this.color17;
    }

    public final int getColor18() {
        return this.color18;
    }

    public final int getColor19() {
        return this.color19;
    }

    /**
     * WHITE and BLACK both return read_yellow_02 here, the same as YELLOW, so the three cannot
     * differ in this slot without editing their argument lists.
     */
    public final int getColor2() {
        return this.color2;
    }

    public final int getColor20() {
        return this.color20;
    }

    public final int getColor21() {
        return this.color21;
    }

    public final int getColor22() {
        return this.color22;
    }

    public final int getColor23() {
        return this.color23;
    }

    public final int getColor24() {
        return this.color24;
    }

    /**
     * BLACK returns read_black_20 here, while WHITE keeps YELLOW's read_yellow_25.
     */
    public final int getColor25() {
        return this.color25;
    }

    public final int getColor26() {
        return this.color26;
    }

    public final int getColor27() {
        return this.color27;
    }

    public final int getColor28() {
        return this.color28;
    }

    public final int getColor29() {
        return this.color29;
    }

    /**
     * WHITE returns YELLOW's read_yellow_03 here, while BLACK returns read_black_04.
     */
    public final int getColor3() {
        return this.color3;
    }

    public final int getColor30() {
        return this.color30;
    }

    public final int getColor31() {
        return this.color31;
    }

    public final int getColor32() {
        return this.color32;
    }

    public final int getColor33() {
        return this.color33;
    }

    /**
     * The id differs for all six constants: WHITE returns read_white_main_13 and BLACK returns
     * read_black_16, while the rest return their family's 04 id.
     */
    public final int getColor4() {
        return this.color4;
    }

    public final int getColor5() {
        return this.color5;
    }

    /**
     * WHITE and BLACK depart from YELLOW in this slot, returning read_white_06 and read_black_03
     * respectively.
     */
    public final int getColor6() {
        return this.color6;
    }

    public final int getColor7() {
        return this.color7;
    }

    /**
     * Each constant supplies a new_08 id here, for example read_blue_new_08 for BLUE and
     * read_black_new_08 for BLACK.
     */
    public final int getColor8() {
        return this.color8;
    }

    public final int getColor9() {
        return this.color9;
    }

    /**
     * In every constant, WHITE and BLACK included, the exp getters return ids from that constant's
     * own family rather than shared yellow ones.
     */
    public final int getColorexp() {
        return this.colorexp;
    }

    public final int getColorexp10() {
        return this.colorexp10;
    }

    public final int getColorexp20() {
        return this.colorexp20;
    }

    public final int getColorexp30() {
        return this.colorexp30;
    }

    public final int getColorexp50() {
        return this.colorexp50;
    }

    /**
     * Every constant passes an R.color accent id in slot 39, so this value is resolved as a color
     * like the other exp values.
     */
    public final int getColorexpAccent() {
        return this.colorexpAccent;
    }

    /**
     * WHITE returns read_yellow_drawable_06, the same id as YELLOW, while BLACK has its own
     * read_black_drawable_06.
     */
    public final int getDrawable6() {
        return this.drawable6;
    }
}
