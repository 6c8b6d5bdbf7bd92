package com.daltedex.library.bean;

/**
 * Title-bar colours a web page asks for (literature://immersive): titlebartheme "1" = white icons,
 * colours as "#RRGGBB".
 */
public class WebViewTitleBarBean {
    private String titlebartheme;
    private String titlebarColor;
    private String progresscolor;
    private String progressbgcolor;
    private String titlecolor;

    public String getTitlebartheme() { return titlebartheme; }
    public String getTitlebarColor() { return titlebarColor; }
    public String getProgresscolor() { return progresscolor; }
    public String getProgressbgcolor() { return progressbgcolor; }
    public String getTitlecolor() { return titlecolor; }
}
