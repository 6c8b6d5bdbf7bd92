/*
 * Presenter contract with a single request for choice data.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface IChoicePresenter extends MvpLifecycle {
    public abstract void requestChoice();
}
