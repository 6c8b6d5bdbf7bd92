package com.daltedex.literaturemodule.record;

import static org.junit.Assert.assertEquals;

import com.cloud.noveltracer.NtuEntrance;
import com.cloud.noveltracer.NtuLayout;
import com.cloud.noveltracer.NtuModelBuilder;
import com.cloud.noveltracer.NtuTracer;
import com.cloud.noveltracer.ReadingRecorder;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.global.NtuModelBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Exposure records: each book a list shows is recorded once as a SHOW read action with its id. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ListExposureRecorderTest {

    @Test
    public void exposedBooksAreRecordedAsShown() {
        final List<Map<String, ?>> tracked = new ArrayList<>();
        ReadingRecorder.INSTANCE.setConfig(new NtuTracer() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getUserId() { return "61"; }
            @Override public String getDeviceId() { return "dev"; }
            @Override public String getSessionId() { return "sess"; }
            @Override public long getTimestamp() { return 1000L; }
            @Override public void trackEvent(String eventId, Map<String, ?> properties) { tracked.add(properties); }
        });
        List<NtuModelBean> books = new ArrayList<>();
        for (long id : new long[] {5, 6}) {
            Book book = new Book();
            book.setBookId(id);
            book.setNtuModel(NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).withIndex((int) id).build());
            books.add(book);
        }
        ListExposureRecorder recorder = new ListExposureRecorder(books, Collections.<RecordInfo>emptyList());

        // index 7 is past the list: recording stops there
        recorder.recordExposure(Arrays.asList(1, 0, 7));

        assertEquals(2, tracked.size());
        assertEquals(6L, tracked.get(0).get("book_id"));
        assertEquals(5L, tracked.get(1).get("book_id"));
        assertEquals("SHOW", tracked.get(0).get("action"));
    }
}
