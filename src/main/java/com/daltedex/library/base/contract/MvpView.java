/*
 * Declares a lifecycle-owning view that can show and hide loading and show a toast.
 */
package com.daltedex.library.base.contract;

import androidx.lifecycle.LifecycleOwner;

public interface MvpView extends LifecycleOwner {

    void showLoading();

    void dismissLoading();

    void showToast(String toast);

}
