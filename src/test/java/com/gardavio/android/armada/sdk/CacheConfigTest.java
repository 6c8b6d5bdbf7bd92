/*
 * Parses a server answer into AdConfig with Gson and checks what CacheConfig reads from it: the
 * auto_cache flag, the string limit "3" as the number 3, and an interval list in which the entry
 * "bad" does not stop the valid one from being found.
 */
package com.gardavio.android.armada.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardavio.android.armada.http.AdConfig;
import com.google.gson.Gson;

import org.junit.Test;

/** Auto-cache settings from the server config: daily limit and refill intervals, a bad interval skipped. */
public class CacheConfigTest {

    @Test
    public void readsIntervalsAndLimit() {
        AdConfig response = new Gson().fromJson(
                "{\"auto_cache\":true,\"rb_time\":\"00:00-23:59,bad\",\"rb_limit\":\"3\"}", AdConfig.class);

        CacheConfig config = new CacheConfig(response);

        assertTrue(config.isEnabled());
        assertEquals(3, config.getLimit());
        long now = System.currentTimeMillis();
        // The interval 00:00-23:59 covers nearly the whole day, so an interval is found whatever
        // time the test runs; the test only checks that its start comes before its end.
        long[] interval = config.findIntervalOrNext(now);
        assertNotNull(interval);
        assertTrue(interval[1] > interval[0]);
    }
}
