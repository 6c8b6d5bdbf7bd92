// Stand-in for DToast 1.1 (com.dovar.dtoast), which Maven Central does not serve (it is published
// on JitPack only). a_2 and the one-letter members are the shortened names the caller uses.
package com.dovar.dtoast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Shortened DToast: a(context) starts a toast; a(view) sets its content, a(gravity, x, y) where it
 * shows, a(durationMs) how long; show() shows it (2000 ms or less is short, longer is long).
 */
public final class a_2 {

    private final Context context;
    private View view;
    private int gravity = -1;
    private int xOffset;
    private int yOffset;
    private int duration = 2000;

    private a_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public a_2 a(View view) {
        this.view = view;
        return this;
    }

    public a_2 a(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    public a_2 a(int duration) {
        this.duration = duration;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        Toast toast = new Toast(context);
        if (view != null) {
            toast.setView(view);
        }
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
