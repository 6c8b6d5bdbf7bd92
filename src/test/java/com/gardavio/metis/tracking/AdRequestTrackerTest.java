/*
 * Registers a listener on the tracker reached through wwkk that keeps AD_REQUEST_EVENT reports. It
 * then records two requests for id 7 and placement plc-a and creates a request state after each.
 * Only the second state is filled, with two ads, and it gives the one report. That report counts
 * both requests: both frequency fields are 2, and its last request time is the first state's
 * request time.
 */
package com.gardavio.metis.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvitec.business.wwkk;
import com.gardavio.metis.model.AdRequestStateMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** metis request tracking, as the app starts it: a request is recorded, filled and reported with its frequency counts. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTrackerTest {

    @Test
    public void filledRequestIsReportedWithFrequency() {
        final List<Map<String, ?>> reported = new ArrayList<>();
        // the app started metis with its own event sink
        wwkk.INSTANCE.getTracker().addListener((name, values) -> {
            if ("AD_REQUEST_EVENT".equals(name)) {
                reported.add(values);
            }
        });

        AdRequestTracker.recordRequest(7, "plc-a");
        AdRequestStateMessage first = AdRequestTracker.createRequestState("1.0", 3, 7, "plc-a", "native", 2);
        AdRequestTracker.recordRequest(7, "plc-a");
        AdRequestStateMessage second = AdRequestTracker.createRequestState("1.0", 3, 7, "plc-a", "native", 2);
        // Filling is what sends the report. The first state is never filled, so exactly one event
        // is expected.
        AdRequestTracker.fillResult(second, Arrays.asList("ad1", "ad2"), 0, null);

        assertEquals(1, reported.size());
        Map<String, ?> event = reported.get(0);
        assertEquals(2, event.get("ad_filled_num"));
        assertEquals("main", event.get("process_name"));
        assertEquals(first.requestAdTime, event.get("ad_placement_last_request_time"));
        assertEquals(2, event.get("ad_single_request_freq_placement"));
        assertEquals(2, event.get("ad_single_request_freq_platform"));
        assertNotNull(event.get("ad_request_id"));
    }
}
