/*
 * Two ad size values, Banner and Rectangle.
 */
package com.gardavio.android.armada.api;

public enum AdSize {
    Banner, Rectangle
}
