/*
 * Called back with the result of a show.
 */
package com.gardavio.android.armada.api;

public interface ShowCallback {

    void onShowResult();
}
