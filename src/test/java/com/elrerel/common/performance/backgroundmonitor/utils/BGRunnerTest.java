/*
 * Checks that cancelling an id in BGRunner drops every task scheduled under it while a task under
 * another id still runs.
 */
package com.elrerel.common.performance.backgroundmonitor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BGRunnerTest {

    @Test
    public void tasksFiledUnderAnIdAreCancelledTogether() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        CountDownLatch other = new CountDownLatch(1);
        BGRunner.schedule(ran::incrementAndGet, "bg_stat_check", 200, "", BGRunner.ThreadType.IO);
        BGRunner.schedule(ran::incrementAndGet, "bg_stat_check", 300, "", BGRunner.ThreadType.IO);
        BGRunner.schedule(other::countDown, "other", 250, "", BGRunner.ThreadType.IO);

        BGRunner.cancel("bg_stat_check", false);

        // The other task fires at about 250 ms; sleeping 150 ms more reaches about 400 ms, past
        // both cancelled delays of 200 and 300 ms, so a task that survived would have raised ran.
        assertTrue(other.await(2, TimeUnit.SECONDS));
        Thread.sleep(150);
        assertEquals(0, ran.get());
    }
}
