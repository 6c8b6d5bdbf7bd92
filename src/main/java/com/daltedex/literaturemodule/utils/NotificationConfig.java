/*
 * Holds the settings for one notification as plain public fields that callers set directly.
 */
package com.daltedex.literaturemodule.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotificationConfig {
    public Bitmap largeIcon;
    public Notification.Style style;
    public boolean autoCancel;
    public NotificationCompat.Style compatStyle;
    public String content;
    public RemoteViews remoteView;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public boolean ongoing;
    public int priority;
    /**
     * The only boolean that starts true; every other flag and number starts at the Java default of
     * false or 0.
     */
    public boolean showWhen = true;
    public int smallIcon;
    public String subText;
    /**
     * contentText and contentTitle share the same default string.
     */
    public String contentText = "\u901a\u77e5\u6d88\u606f";
    public String ticker;
    public String contentTitle = "\u901a\u77e5\u6d88\u606f";
    public boolean vibrate;
    public long whenTime;
    public boolean sound;
    public int flags;
    /**
     * channelId and channelName start null, as does every other String field apart from
     * contentText and contentTitle.
     */
    public String channelId;
    public String channelName;
}
