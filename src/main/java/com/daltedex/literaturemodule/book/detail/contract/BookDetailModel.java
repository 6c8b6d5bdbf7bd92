/*
 * Data contract for the detail screen: emits one BookDetailResult for a given book id.
 */
package com.daltedex.literaturemodule.book.detail.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult;

import io.reactivex.Observable;

public interface BookDetailModel extends MvpModel {

    Observable<BookDetailResult> fetchBookDetail(long bookId);

}
