/*
 * Around advice for showing a Toast: when the top activity's app has notifications enabled, the
 * original call proceeds on API 26 and above; when they are disabled, the toast's view, gravity,
 * offsets and duration are handed to the chained com.dovar.dtoast.a_2 calls instead. One instance
 * is created in the static block and returned by aspectOf; if creating it threw, the error is kept
 * in initError and aspectOf throws NoAspectBoundException with it as the cause. Any Throwable
 * inside the advice is printed and swallowed, so it never reaches the toast's caller.
 */
package com.daltedex.literature.toast;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.daltedex.library.core2.TopActivityManager;
import com.daltedex.library.utils.DensityUtils;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ToastAspect {

    /**
     * Holds the failure from bindAspect, if any, so aspectOf can report it as the cause.
     */
    private static Throwable initError;

    static {
        try{
            bindAspect();
        } catch ( Throwable throwable ) {
            initError = throwable;
        }
    }

    public static void invokeShowToast(ToastAspect aspect, Toast toast) {
        aspect.showToast(toast);
    }

    private static void bindAspect () {
        instance = new ToastAspect();
    }

    public static ToastAspect aspectOf () {
        if (instance == null) {
            throw new NoAspectBoundException("com.daltedex.literature.util.ToastAspect", initError);
        }
        return instance;
    }

    public static ToastAspect instance;

    public ToastAspect() {
    }

    public void aroundToast(ProceedingJoinPoint joinPoint) {
        Toast toast = (Toast) joinPoint.getTarget();
        try {
            // Notification permission is checked for the context of the current top activity, not
            // for the toast's own context.
            Context context = TopActivityManager.getInstance().getTopActivity();
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean enabled = manager.areNotificationsEnabled();
            if (enabled) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    invokeShowToast(this, toast);
                }
                joinPoint.proceed(joinPoint.getArgs());
            } else {
                // 检测到通知没有被允许，改用 dtoast 显示
                View view;
                // Only toasts that carry a view are shown this way; a toast without one shows
                // nothing here.
                if ((view = toast.getView()) != null) {
                    // Duration in milliseconds: 3500 for LENGTH_LONG, 2000 for LENGTH_SHORT or any
                    // other value.
                    int res = 2000;
                    if (toast.getDuration() == Toast.LENGTH_LONG) {
                        res = 3500;
                    }
                    int offset = toast.getYOffset();
                    // Gravity is compared by equality, so a combined value such as BOTTOM with a
                    // horizontal flag takes neither branch; a plain BOTTOM toast with no y offset
                    // is raised 60dp, a CENTER toast gets -25dp, and the rest keep their own
                    // offset.
                    if (toast.getGravity() == Gravity.BOTTOM && offset == 0) {
                        offset = DensityUtils.Companion.dpToPx(60f);
                    } else if (toast.getGravity() == Gravity.CENTER) {
                        offset = DensityUtils.Companion.dpToPx(-1 * 25f);
                    }

                    com.dovar.dtoast.a_2.a(context).a(view).a(toast.getGravity(), toast.getXOffset(), offset).a(res).show();
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    private void showToast(Toast toast) {
        throw null;
    }
}
