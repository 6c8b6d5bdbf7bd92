/*
 * View contract that shows either a loaded ChoiceBean or an empty state.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.module.choice.ChoiceBean;

public interface ChoiceView extends MvpView {
    public abstract void showChoice(ChoiceBean bean);

    public abstract void showEmpty();
}
