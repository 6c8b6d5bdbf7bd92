/*
 * Outermost reply for a book list request. It holds a result code, an error message, a request id,
 * a timestamp kept as a string and an iOS flag, plus the BookListResult that carries the list
 * itself.
 */
package com.daltedex.literaturemodule.book.store.booklist;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 书单返回最外层的响应
 */
public class BookListResponse implements Serializable {

    /**
     * 是否是ios
     */
    @SerializedName("is_ios")
    public boolean isIos;
    /**
     * 当前时间戳
     */
    @SerializedName("timestamp")
    public String timestamp;
    /**
     * 错误信息
     */
    @SerializedName("err_msg")
    public String errMsg;
    /**
     * 聚合结果实体
     */
    @SerializedName("result")
    public BookListResult result;
    /**
     * 请求唯一标识
     */
    @SerializedName("req_id")
    public int reqId;
    /**
     * 结果码
     */
    @SerializedName("result_code")
    public int resultCode;

    @Override
    public String toString() {
        // Printing result goes through BookListResult and then BookListBean, so one call prints
        // the whole nested reply down to each Book.
        return "BookListResponse{" +
                "isIos=" + isIos +
                ", timestamp='" + timestamp + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", result=" + result +
                ", reqId=" + reqId +
                ", resultCode=" + resultCode +
                '}';
    }
}
