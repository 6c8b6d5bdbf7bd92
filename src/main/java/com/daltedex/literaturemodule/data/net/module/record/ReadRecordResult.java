/*
 * Carries a response whose JSON "read_record" array Gson maps into a list of ReadRecordBean;
 * toString renders only that list.
 */
package com.daltedex.literaturemodule.data.net.module.record;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ReadRecordResult implements Serializable {

    @SerializedName("read_record")
    public List<ReadRecordBean> readingRecordList;

    @Override
    public String toString() {
        return "ReadRecordResult{" +
                "readingRecordList=" + readingRecordList +
                '}';
    }

}
