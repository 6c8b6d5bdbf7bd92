/*
 * Data contract for the author screen: streams an author's book page looked up by name and ntu,
 * and a single Book by numeric id.
 */
package com.daltedex.literaturemodule.book.author.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult;

import io.reactivex.Observable;

public interface AuthorModel extends MvpModel {

    Observable<AuthorPageResult> fetchAuthorBooks(String name, String ntu);

    Observable<Book> fetchBookInfo(long bookId);
}
