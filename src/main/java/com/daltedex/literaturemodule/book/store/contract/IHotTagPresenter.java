/*
 * Presenter contract that requests hot tags for a gender value.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface IHotTagPresenter extends MvpLifecycle {
    public abstract void requestHotTags(int gender);
}
