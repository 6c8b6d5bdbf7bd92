package com.daltedex.library.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The title-bar button a web page asks for (literature://rightButtonEvent / multiButtonEvent):
 * an icon (showIcon "1" + buttonImageUrl) or a text (buttonTitle, titleColor); a click opens url,
 * in a new web view when loadCurrentWindow is "0" or the immersive flag changes.
 */
public class RightButtonEntity {
    private String title;
    private String url;
    private String showIcon;
    private String buttonImageUrl;
    private String buttonTitle;
    private String titleColor;
    private String loadCurrentWindow;
    @SerializedName("immersive")
    private String mImmersive;
    @SerializedName("stateColor")
    private String mStateColor;

    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getShowIcon() { return showIcon; }
    public String getButtonImageUrl() { return buttonImageUrl; }
    public String getButtonTitle() { return buttonTitle; }
    public String getTitleColor() { return titleColor; }
    public String getLoadCurrentWindow() { return loadCurrentWindow; }
    public String getmImmersive() { return mImmersive; }
    public String getmStateColor() { return mStateColor; }
}
