/*
 * Data contract for reading. It pages a book's chapter list by offset and count and keeps the
 * HttpResult wrapper, unlike the other model calls, and it separately emits the book's
 * BookResponse.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.book.BookResponse;
import com.daltedex.literaturemodule.data.net.module.book.ChapterResult;
import com.daltedex.library.net.model.HttpResult;

import io.reactivex.Observable;

public interface ChapterModel extends MvpModel {

    Observable<HttpResult<ChapterResult>> fetchChapters(long bookId, int offset, int count);

    Observable<BookResponse> fetchBookResponse(long bookId);
}
