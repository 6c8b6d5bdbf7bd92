/*
 * Generic interface with no members, passed through the action callbacks unchanged.
 */
package com.daltedex.literaturemodule.webview;

public interface WebViewParams<T> {
}
