/*
 * Forwards a dialog's dismiss event to a listener held only through a WeakReference, so the dialog
 * does not keep that listener reachable. Once the listener has been collected, dismiss events are
 * dropped silently, so the caller must keep its own strong reference.
 */
package com.daltedex.library.base;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public final class WeakDismissListener implements DialogInterface.OnDismissListener {

    // 使用 WeakReference 持有监听器的引用
    private WeakReference<DialogInterface.OnDismissListener> listenerRef;

    // 构造器传入监听器实例，并初始化 WeakReference
    public WeakDismissListener(DialogInterface.OnDismissListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // 从 WeakReference 获取监听器对象
        DialogInterface.OnDismissListener listener = listenerRef.get();
        // 检查监听器引用是否有效
        if (listener != null) {
            listener.onDismiss(dialogInterface);
        }
    }
}
