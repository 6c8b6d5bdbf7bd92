/*
 * Detail-screen presenter with lifecycle hooks, an entrance setter and a loadData call that takes
 * no arguments.
 */
package com.daltedex.literaturemodule.book.detail.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance;

public interface BookDetailPresenter extends MvpLifecycle {

    void loadData();

    void setEntrance(BookDetailEntrance entrance);
}
