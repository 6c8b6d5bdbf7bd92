/*
 * View contract for the book city page: a refresh hook, plus a call that carries the city
 * entities, a header flag and a background image string.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity;

import java.util.List;

public interface BookCityView extends MvpView {

    void onCityRefresh();

    void showCityBooks(List<BookCityEntity> entityLists, boolean hasHeader, String bgImg);
}
