package com.daltedex.library.bean;

/**
 * A title-bar button a web page registers (literature://registerButton): shown as icon or title,
 * a click runs the page's script action.
 */
public class WebScriptButtonEntity {
    private String id;
    private String icon;
    private String title;
    private String action;

    public String getId() { return id; }
    public String getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getAction() { return action; }
}
