/*
 * Called back with the result of a click.
 */
package com.gardavio.android.armada.api;

public interface ClickCallback {

    void onClickResult();
}
