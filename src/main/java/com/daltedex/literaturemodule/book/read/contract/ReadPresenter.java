package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

/**
 * An empty interface. All of its behaviour comes from MvpLifecycle.
 */
public interface ReadPresenter extends MvpLifecycle {

}
