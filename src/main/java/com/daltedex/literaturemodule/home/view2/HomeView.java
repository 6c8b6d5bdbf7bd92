/*
 * Screen contract over MvpLifecycle for showing a message, a loading indicator or an error.
 */
package com.daltedex.literaturemodule.home.view2;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface HomeView extends MvpLifecycle {
    void showMessage(String message);

    void showLoading();

    void hideLoading();

    void showError();
}
