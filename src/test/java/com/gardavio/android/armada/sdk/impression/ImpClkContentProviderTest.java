/*
 * Creates the impression/click provider under its authority with Robolectric, writes two
 * impression rows and one click row through the ContentResolver, and queries them back. The last
 * path segment picks the table, either mediation_impression_control or mediation_click_control. A
 * path naming neither gives a null cursor. The selection filters on placement and on a time above
 * 500, so both impression rows, at 1000 and 2000, match.
 */
package com.gardavio.android.armada.sdk.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Impressions and clicks are recorded in and read back from the impression/click provider. */
@RunWith(RobolectricTestRunner.class)
public class ImpClkContentProviderTest {

    private static final String AUTHORITY = "com.hifiction.novel.android.com.gardavio.android.armada.impclk";

    @Test
    public void recordsImpressionsAndClicks() {
        Robolectric.buildContentProvider(ImpClkContentProvider.class).create(AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri impressions = Uri.parse("content://" + AUTHORITY + "/mediation_impression_control");
        Uri clicks = Uri.parse("content://" + AUTHORITY + "/mediation_click_control");

        ContentValues values = new ContentValues();
        values.put("type", "native");
        values.put("source", "stub");
        values.put("placement", "plc-a");
        values.put("last_impression_time", 1000L);
        assertNotNull(resolver.insert(impressions, values));
        values.put("last_impression_time", 2000L);
        assertNotNull(resolver.insert(impressions, values));
        // The same ContentValues object is reused, so the impression time is removed before the
        // click insert and only last_click_time goes with the click.
        values.remove("last_impression_time");
        values.put("last_click_time", 3000L);
        assertNotNull(resolver.insert(clicks, values));

        try (Cursor cursor = resolver.query(impressions, null, "placement=? and last_impression_time>500",
                new String[] {"plc-a"}, null)) {
            assertEquals(2, cursor.getCount());
        }
        try (Cursor cursor = resolver.query(clicks, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // an unknown path is no table
        assertNull(resolver.query(Uri.parse("content://" + AUTHORITY + "/other"), null, null, null, null));
    }
}
