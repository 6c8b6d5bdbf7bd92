/*
 * Font presenter: lifecycle hooks plus an argument-free request to load fonts.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface ReadFontsPresenter  extends MvpLifecycle {

    void loadFonts();
}
