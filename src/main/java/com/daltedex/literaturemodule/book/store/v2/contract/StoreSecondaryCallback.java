/*
 * Adds the MvpLifecycle hooks and reports each change as an int type and a String subtype.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface StoreSecondaryCallback extends MvpLifecycle {

    //二级分类的回调
    void onSecondaryChanged(int type, String subType);

}
