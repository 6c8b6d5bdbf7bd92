/*
 * View contract that shows either the loaded hot tags or an error page.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.module.hottag.HotTagResult;

public interface HotTagView extends MvpView {
    public abstract void showHotTags(HotTagResult result);

    public abstract void showErrorPage();
}
