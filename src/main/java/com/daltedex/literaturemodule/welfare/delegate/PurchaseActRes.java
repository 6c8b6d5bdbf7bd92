/*
 * Holds the fixed visual theme of a purchase activity for two weekdays, Saturday and Sunday. Each
 * constant bundles drawable resource ids for the tab icon, dialogs, welfare task icon, splash
 * screen, page banner and title, plus a page background colour string. Callers pick a constant and
 * read it through final getters, and nothing changes after construction.
 */
package com.daltedex.literaturemodule.welfare.delegate;

import com.daltedex.literaturemodule.R;

public enum PurchaseActRes {

    /**
     * The two constants share the colour "#2F41FF" but use different close-button drawables:
     * Saturday takes reading_act_dlg_close and Sunday takes book_coin_dlg_close.
     */
    PurchaseActSaturday("Saturday",
            R.drawable.ic_main_tab_purchase_act_6,
            R.drawable.purchase_act_dlg_bg_6,
            R.drawable.reading_act_dlg_close,
            R.drawable.purchase_act_welfare_icon_6,
            R.drawable.purchase_act_splash_screen_bg_6,
            R.drawable.purchase_act_page_banner_6,
            "#2F41FF",
            R.drawable.purchase_act_dlg_bg_v3_6,
            R.drawable.purchase_act_splash_screen_bg_v3_6,
            R.drawable.purchase_act_title_bg_6),

    PurchaseActSunday("Sunday",
            R.drawable.ic_main_tab_purchase_act_7,
            R.drawable.purchase_act_dlg_bg_7,
            R.drawable.book_coin_dlg_close,
            R.drawable.purchase_act_welfare_icon_7,
            R.drawable.purchase_act_splash_screen_bg_7,
            R.drawable.purchase_act_page_banner_7,
            "#2F41FF",
            R.drawable.purchase_act_dlg_bg_v3_7,
            R.drawable.purchase_act_splash_screen_bg_v3_7,
            R.drawable.purchase_act_title_bg_7);
    private final String weekDay;
    private final int tabIcon;
    private final int dialogBg;
    private final int dialogClose;
    private final int welfareTaskIcon;
    private final int splashScreenBg;
    private final int actPageBgRes;
    /**
     * Kept as a hex string rather than a colour int, so any caller that needs an int must parse
     * it.
     */
    private final String actPageBgColor;
    private final int dialogBgV3;
    private final int splashScreenBgV3;
    private final int actTitleBg;

    /**
     * Arguments are positional: the seventh, purchasePageBgImage, is stored in actPageBgRes and
     * the eighth in actPageBgColor. Adding or moving a resource means keeping every constant's
     * argument order in step with this list.
     */
    PurchaseActRes(String weekDay,
                   int tabIcon,
                   int dialogBg,
                   int dialogClose,
                   int welfareTaskIcon,
                   int splashScreenBg,
                   int purchasePageBgImage,
                   String purchasePageBgColor,
                   int dialogBgV3,
                   int splashScreenBgV3,
                   int actTitleBg) {
        this.weekDay = weekDay;
        this.tabIcon = tabIcon;
        this.dialogBg = dialogBg;
        this.dialogClose = dialogClose;
        this.welfareTaskIcon = welfareTaskIcon;
        this.splashScreenBg = splashScreenBg;
        this.actPageBgRes = purchasePageBgImage;
        this.actPageBgColor = purchasePageBgColor;
        this.dialogBgV3 = dialogBgV3;
        this.splashScreenBgV3 = splashScreenBgV3;
        this.actTitleBg = actTitleBg;
    }

    public final String getActPageBgColor() {
        return actPageBgColor;
    }

    public final int getActPageBgRes() {
        return actPageBgRes;
    }

    public final int getActTitleBg() {
        return actTitleBg;
    }

    public final int getDialogBg() {
        return dialogBg;
    }

    public final int getDialogBgV3() {
        return dialogBgV3;
    }

    public final int getDialogClose() {
        return dialogClose;
    }

    public final int getSplashScreenBg() {
        return splashScreenBg;
    }

    public final int getSplashScreenBgV3() {
        return splashScreenBgV3;
    }

    public final int getTabIcon() {
        return tabIcon;
    }

    public final String getWeekDay() {
        return weekDay;
    }

    public final int getWelfareTaskIcon() {
        return welfareTaskIcon;
    }
}
