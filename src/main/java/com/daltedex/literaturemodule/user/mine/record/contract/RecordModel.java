package com.daltedex.literaturemodule.user.mine.record.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult;

import io.reactivex.Observable;

/**
 * Model contract for reading records; both calls return reactive streams.
 */
public interface RecordModel extends MvpModel {
    Observable<ReadRecordResult> fetchRecords();

    Observable<ReadRecordResult> removeRecord(long bookId, boolean removeAll);
}
