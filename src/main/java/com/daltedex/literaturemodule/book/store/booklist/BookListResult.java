/*
 * Middle layer between BookListResponse.result and the BookListBean found under the book_list_info
 * key.
 */
package com.daltedex.literaturemodule.book.store.booklist;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 最终请求的数据结果
 */
public class BookListResult implements Serializable {
    /**
     * 整体的书单
     */
    @SerializedName("book_list_info")
    public BookListBean bookListInfo;

    @Override
    public String toString() {
        return "BookListResult{" +
                "bookListInfo=" + bookListInfo +
                '}';
    }
}
