// Stand-in for com.google.android.zod.Main, an outside module that no public registry serves and
// whose work cannot be known from the app; a plain stand-in that lets the app start without it.
package com.google.android.zod;

import android.content.Context;

public final class Main {
    private Main() {
    }

    /** Starts the module; there is none in this build, so nothing runs. */
    public static void Start(Context context) {
    }
}
