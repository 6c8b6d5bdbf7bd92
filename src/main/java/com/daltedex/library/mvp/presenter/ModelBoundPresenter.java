/*
 * Binds BasePresenter to the MvpContract and MvpPresenter types and returns DefaultModel.class
 * from getModelClass on every call.
 */
package com.daltedex.library.mvp.presenter;

import com.daltedex.library.base.contract.MvpBinder;
import com.daltedex.library.base.contract.MvpContract;
import com.daltedex.library.base.contract.MvpPresenter;
import com.daltedex.library.mvp.model.DefaultModel;

public final class ModelBoundPresenter extends BasePresenter<MvpContract, MvpPresenter> implements MvpBinder {

    @Override
    public Class<? extends MvpPresenter> getModelClass() {
        return DefaultModel.class;
    }
}
