/*
 * View side of the author screen: renders an AuthorPageResult or, instead, an empty state.
 */
package com.daltedex.literaturemodule.book.author.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult;

public interface AuthorView extends MvpView {

    void showAuthorBooks(AuthorPageResult result);

    void showEmptyView();
}
