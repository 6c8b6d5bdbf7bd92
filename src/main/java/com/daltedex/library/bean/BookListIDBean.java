package com.daltedex.library.bean;

import com.google.gson.annotations.SerializedName;

/** A book list a web page or a push asks to open: its id, the tracer nid, crs flag and source. */
public class BookListIDBean {
    @SerializedName("bookListId")
    private String bookListId;
    public String nid = "";
    public int isCrs;
    public String from = "";

    public String getBookListId() { return bookListId; }
}
