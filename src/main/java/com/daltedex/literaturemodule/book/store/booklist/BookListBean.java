/*
 * Holds one book list as Gson reads it from snake_case JSON keys: its id, name, description and
 * cover image, the ids of its books, and the full Book entries. It is Serializable and sits inside
 * BookListResult, which BookListResponse carries.
 */
package com.daltedex.literaturemodule.book.store.booklist;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 书单条目信息
 */
public class BookListBean implements Serializable {
    /**
     * 书单描述
     */
    @SerializedName("book_list_desc")
    public String bookListDesc;
    /**
     * 书单id
     */
    @SerializedName("book_list_id")
    public int bookListId;
    /**
     * 书单封面
     */
    @SerializedName("book_list_cover_img")
    public String bookListCoverImg;
    /**
     * 书单名称
     */
    @SerializedName("book_list_name")
    public String bookListName;
    /**
     * 书单书籍id
     */
    @SerializedName("book_list_all_book_id")
    public List<Integer> bookListAllBookId;
    /**
     * 书籍信息
     */
    @SerializedName("book_list_all_book_info")
    public List<Book> bookListAllBookInfo;

    @Override
    public String toString() {
        // Lists print through their own toString, so every Book in bookListAllBookInfo is printed
        // in full, and null fields print as null.
        return "BookListBean{" +
                "bookListDesc='" + bookListDesc + '\'' +
                ", bookListId=" + bookListId +
                ", bookListCoverImg='" + bookListCoverImg + '\'' +
                ", bookListName='" + bookListName + '\'' +
                ", bookListAllBookId=" + bookListAllBookId +
                ", bookListAllBookInfo=" + bookListAllBookInfo +
                '}';
    }
}
