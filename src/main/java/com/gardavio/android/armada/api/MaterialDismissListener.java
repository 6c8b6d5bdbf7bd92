package com.gardavio.android.armada.api;

/**
 * Told when the user clicks an ad material away (the material's dismiss callback).
 */
public interface MaterialDismissListener {
    void onClickResult();
}
