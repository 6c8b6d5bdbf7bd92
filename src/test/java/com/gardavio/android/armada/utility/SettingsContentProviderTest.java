/*
 * Sets up the settings provider directly, inserts ad_enabled as a Java boolean into the settings
 * table, and reads it straight back. The query URI names the key and the type boolean, and the
 * single column holds 1 for true.
 */
package com.gardavio.android.armada.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A boolean setting is read back as 1 or 0, also straight after it was written. */
@RunWith(RobolectricTestRunner.class)
public class SettingsContentProviderTest {

    @Test
    public void booleanJustInsertedReadsAsInteger() {
        SettingsContentProvider provider = Robolectric.setupContentProvider(SettingsContentProvider.class);
        ContentValues values = new ContentValues();
        values.put("ad_enabled", true);
        provider.insert(Uri.parse("content://com.gardavio.android.armada.settings/settings"), values);

        // The key and its type are path segments, settings/ad_enabled/boolean, not a selection,
        // which is why selection and arguments are null.
        Cursor cursor = provider.query(Uri.parse("content://com.gardavio.android.armada.settings/settings/ad_enabled/boolean"),
                null, null, null, null);

        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
    }
}
