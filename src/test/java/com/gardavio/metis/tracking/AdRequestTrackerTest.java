package com.gardavio.metis.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gardavio.metis.EventTracker;
import com.gardavio.metis.Metis;
import com.gardavio.metis.model.AdRequestStateMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** metis request tracking: a request is recorded, filled and reported with its frequency counts. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTrackerTest {

    @Test
    public void filledRequestIsReportedWithFrequency() {
        final List<Map<String, Object>> reported = new ArrayList<>();
        Metis.application = RuntimeEnvironment.getApplication();
        Metis.sdkName = "com.hifiction.novel.android";
        Metis.eventTracker = new EventTracker() {
            @Override
            public void logEvent(String category, String action, Map<String, Object> params) {
                if ("usage_pgd_metis".equals(category) && "AD_REQUEST_EVENT".equals(action)) {
                    reported.add(params);
                }
            }
        };

        AdRequestTracker.recordRequest(7, "plc-a");
        AdRequestStateMessage first = AdRequestTracker.createRequestState("1.0", 3, 7, "plc-a", "native", 2);
        AdRequestTracker.recordRequest(7, "plc-a");
        AdRequestStateMessage second = AdRequestTracker.createRequestState("1.0", 3, 7, "plc-a", "native", 2);
        AdRequestTracker.fillResult(second, Arrays.asList("ad1", "ad2"), 0, null);

        assertEquals(1, reported.size());
        Map<String, Object> event = reported.get(0);
        assertEquals(2, event.get("ad_filled_num"));
        assertEquals("main", event.get("process_name"));
        assertEquals(first.requestAdTime, event.get("ad_placement_last_request_time"));
        assertEquals(2, event.get("ad_single_request_freq_placement"));
        assertEquals(2, event.get("ad_single_request_freq_platform"));
        assertNotNull(event.get("ad_request_id"));
    }
}
