/*
 * Declares the model class a presenter binds to for a given view and model type.
 */
package com.daltedex.library.mvp.presenter;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.library.base.contract.MvpView;

public interface ModelBinding<V extends MvpView, M extends MvpModel> {

    Class<? extends M> getModelClass();

}
