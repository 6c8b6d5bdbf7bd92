/*
 * View contract for the shorts city list: replace the whole list, append more entries to it, or
 * show the empty state.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity;

import java.util.List;

import com.daltedex.library.base.contract.MvpView;

public interface ShortsCityView extends MvpView {
    void showCityList(List<ShortsCityEntity> cityList);
    void appendCityList(List<ShortsCityEntity> cityList);
    void showCityEmpty();
}
