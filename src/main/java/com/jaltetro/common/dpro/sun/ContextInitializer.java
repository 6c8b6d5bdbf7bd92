/*
 * Declares a single setup step that receives an Android Context.
 */
package com.jaltetro.common.dpro.sun;

import android.content.Context;

public interface ContextInitializer {
    public void initialize(Context ctx);
}
