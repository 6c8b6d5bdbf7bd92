/*
 * Robolectric test of the reading-record model against a local AppServer. It uploads a record for
 * book 1002, checks that a fetch lists it, removes it, and then checks both the returned list and
 * the query the server received. Each model call returns an observable that blockingFirst waits
 * on, so the steps run strictly in order. setUp starts the server and points the stored host and
 * Retrofit's domain at it; tearDown stops it.
 */
package com.daltedex.literaturemodule.user.mine.record.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.read.RecordUpload;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** Reading history against the local server: a read book is recorded, listed, and its record removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ReadingRecordModelTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects book ids in list order. A null record list gives an empty list, so a missing list
     * and an empty one compare equal below.
     */
    private static List<Long> ids(ReadRecordResult result) {
        List<Long> ids = new ArrayList<>();
        if (result.readingRecordList != null) {
            for (ReadRecordBean b : result.readingRecordList) ids.add(b.getBookId());
        }
        return ids;
    }

    @Test
    public void uploadedRecordIsListedThenRemoved() {
        ReadingRecordModel model = new ReadingRecordModel();
        model.uploadReadRecord(Collections.singletonList(
                new RecordUpload(1002L, 3L, "Chapter 3", 1200, "002_shelf", false))).blockingFirst();

        assertTrue(ids(model.fetchRecords().blockingFirst()).contains(1002L));

        // The removal's own result is the list left afterwards, and it must hold no ids at all.
        ReadRecordResult afterRemove = model.removeRecord(1002L, false).blockingFirst();
        assertEquals(Collections.emptyList(), ids(afterRemove));
        // The server keeps each request's query as a map from name to a list of values. The first
        // delete request must carry bookId exactly once, as the string 1002.
        assertEquals(Collections.singletonList("1002"), server.requests("novelHub/read_record/del").get(0).query.get("bookId"));
    }
}
