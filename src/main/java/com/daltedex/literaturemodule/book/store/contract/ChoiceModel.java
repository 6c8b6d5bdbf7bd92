/*
 * Model contract that loads a ChoiceBean as an RxJava Observable and takes no arguments.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.choice.ChoiceBean;

import io.reactivex.Observable;

public interface ChoiceModel extends MvpModel {
    public abstract Observable<ChoiceBean> loadChoice();
}
