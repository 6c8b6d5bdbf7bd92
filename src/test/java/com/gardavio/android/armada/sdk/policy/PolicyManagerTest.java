/*
 * Builds one PlatformPolicy for platform "stub" by hand, with an impression limit of 1 and a limit
 * of two requests per 60000 ms, and hands it to a PolicyManager. Requests are allowed until two
 * are recorded and refused after that. Shows are allowed until one impression is recorded. Each
 * refusal writes its reason into the shared params map under policy_reason.
 */
package com.gardavio.android.armada.sdk.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Server policies applied to a platform: request limit per duration and daily impression cap. */
@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {

    @Test
    public void appliesRequestLimitAndImpressionCap() {
        PlatformPolicy policy = new PlatformPolicy();
        policy.setImpressionTimesLimit(1);
        PlatformPolicy.RequestLimit limit = new PlatformPolicy.RequestLimit();
        limit.setTimes(2);
        limit.setDuration(60000L);
        policy.getRequestLimits().add(limit);
        Map<String, PlatformPolicy> parsed = new HashMap<>();
        parsed.put("stub", policy);
        PolicyManager manager = new PolicyManager(RuntimeEnvironment.getApplication());
        manager.setPolicies(parsed);
        HashMap<String, Object> params = new HashMap<>();

        assertTrue(manager.checkRequestPolicy("stub", 3, "stub", "plc-a", params));
        manager.recordEvent(PolicyEvent.Request, 3, "stub", "plc-a", 0);
        // This request is for plc-b, yet the next plc-a check fails with a limit of two. So
        // plc-b's request counts toward the same limit as plc-a's.
        manager.recordEvent(PolicyEvent.Request, 3, "stub", "plc-b", 0);
        assertFalse(manager.checkRequestPolicy("stub", 3, "stub", "plc-a", params));
        assertTrue(((String) params.get("policy_reason")).startsWith("request_limit"));

        assertTrue(manager.checkShowPolicy("stub", 3, "stub", "plc-a", params));
        // The returned 1 is the impression count once this first impression is recorded; it
        // reaches the limit of 1.
        assertEquals(1, manager.recordEvent(PolicyEvent.Impression, 3, "stub", "plc-a", 0));
        assertFalse(manager.checkShowPolicy("stub", 3, "stub", "plc-a", params));
        assertEquals("impression_limit", params.get("policy_reason"));
    }
}
