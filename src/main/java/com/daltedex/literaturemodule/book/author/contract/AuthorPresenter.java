/*
 * Author-screen presenter: lifecycle hooks plus requests to load an author's books or one book's
 * info.
 */
package com.daltedex.literaturemodule.book.author.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface AuthorPresenter extends MvpLifecycle {

    void loadAuthorBooks(String name, String ntu);

    void loadBookInfo(long bookId);
}
