/*
 * Presenter contract that requests recommended books for a channel, a token, a scene and an array
 * of book ids.
 */
package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface RecommendPresenter extends MvpLifecycle {
    public abstract void requestRecommendBooks(int channel, String token, String scene, long[] book_ids);
}
