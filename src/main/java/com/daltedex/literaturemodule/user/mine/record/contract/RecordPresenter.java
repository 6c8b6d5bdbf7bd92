package com.daltedex.literaturemodule.user.mine.record.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult;

import io.reactivex.Observable;

/**
 * Despite its name, this extends MvpModel and returns reactive streams.
 */
public interface RecordPresenter extends MvpModel {
    Observable<ReadRecordResult> fetchRecords();

    Observable<ReadRecordResult> removeRecord(long bookId, boolean removeAll);
}
