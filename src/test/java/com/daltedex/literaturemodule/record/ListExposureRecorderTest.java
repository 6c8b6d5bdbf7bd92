/*
 * Installs an NtuTracer config on ReadingRecorder that collects each tracked event's properties.
 * It then drives ListExposureRecorder with list positions, and RecyclerRecordHelper with a real
 * RecyclerView layout. The first test checks which books are tracked and in what order, both for a
 * position list and for a shown line given by RecordInfo. The second checks which rows a helper
 * built before layout reports after a later layout and scroll offset.
 */
package com.daltedex.literaturemodule.record;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.RuntimeEnvironment;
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
        // Event ids are dropped; only each event's property map is kept, in arrival order.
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
            // Each book gets an NTU model whose index equals the book id, so its rows can be told
            // apart.
            book.setNtuModel(NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).withIndex((int) id).build());
            books.add(book);
        }
        // No RecordInfo lines are given, so only the position list decides what is recorded.
        ListExposureRecorder recorder = new ListExposureRecorder(books, Collections.<RecordInfo>emptyList());

        // index 7 is past the list: recording stops there
        recorder.recordExposure(Arrays.asList(1, 0, 7));

        // Positions are followed in the order given: 1 yields book 6 first, then 0 yields book 5.
        assertEquals(2, tracked.size());
        assertEquals(6L, tracked.get(0).get("book_id"));
        assertEquals(5L, tracked.get(1).get("book_id"));
        assertEquals("SHOW", tracked.get(0).get("action"));

        // a shown line of the list reports its two books through the recorder's own listener
        tracked.clear();
        View line = new View(RuntimeEnvironment.getApplication());
        // The line's RecordInfo carries 0 and 1, and the test expects the books at those two
        // positions, book 5 first.
        new ListExposureRecorder(books, Collections.singletonList(new RecordInfo(line, 0, 1)))
                .recordExposure(-1, SimpleAdapter.VisibleLocation.HEAD);
        assertEquals(2, tracked.size());
        assertEquals(5L, tracked.get(0).get("book_id"));
    }

    @Test
    public void helperBuiltBeforeLayoutReportsTheFirstRows() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Each row is 100 px tall, so all three rows fit inside the 1000 px list.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        final List<Integer> exposed = new ArrayList<>();
        RecyclerRecordHelper helper = new RecyclerRecordHelper(list, new ExposureListener() {
            @Override public void onExposed(List<Integer> positions) { exposed.addAll(positions); }
        }, 0);
        // Measuring and laying out by hand gives the list its 1080 by 1000 size without a window,
        // so rows are bound before recordExposure runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);

        // the list was empty when the helper was built; its top 50 px are then scrolled off
        helper.recordExposure(50, SimpleAdapter.VisibleLocation.HEAD);

        // All three rows lie within the 1000 px height, so every position is expected, even though
        // the helper saw no rows when it was built.
        assertEquals(Arrays.asList(0, 1, 2), exposed);
    }
}
