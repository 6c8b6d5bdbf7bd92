/*
 * Forwards a dialog's show event to a listener held only through a WeakReference, so the dialog
 * does not keep that listener reachable. Once the listener has been collected, show events are
 * dropped silently, so the caller must keep its own strong reference.
 */
package com.daltedex.library.base;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public final class WeakShowListener implements DialogInterface.OnShowListener {

    // 使用 WeakReference 持有监听器的引用
    private WeakReference<DialogInterface.OnShowListener> listenerRef;

    // 构造器传入监听器实例，并初始化 WeakReference
    public WeakShowListener(DialogInterface.OnShowListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // 从 WeakReference 获取监听器对象
        DialogInterface.OnShowListener listener = listenerRef.get();
        // 检查监听器引用是否有效
        if (listener != null) {
            listener.onShow(dialogInterface);
        }
    }
}
