package com.rennemex.bmoji.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application's ContentResolver, so every call below reaches the provider
 * through its authority, as a call from another app would.
 */
@RunWith(RobolectricTestRunner.class)
public class GifProviderTest {

    @Test
    public void providerAnswersAnotherAppsCalls() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri gif = Uri.parse("content://com.rennemex.bmoji.provider/gif");
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.keyboard");
        values.put("gif_path", "/sdcard/com.rennemex.bmoji/HAHAmoji");
        values.put("is_agree", 1);
        values.put("has_gifx", 1);
        // This first row is kept through the checks on the second one and is deleted only at the
        // end.
        resolver.insert(gif, values);

        // The address that insert returns for a second row reaches that row alone.
        values.put("package_name", "com.example.other");
        Uri other = resolver.insert(gif, values);
        ContentValues path = new ContentValues();
        path.put("gif_path", "/sdcard/other");
        // Both rows share gif_path and the flags, so a count of 1 shows that the returned address
        // selects one row by itself, not by matching values.
        assertEquals(1, resolver.update(other, path, null, null));
        Cursor row = resolver.query(other, new String[]{"package_name", "gif_path"}, null, null, null);
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals("com.example.other", row.getString(0));
        assertEquals("/sdcard/other", row.getString(1));
        row.close();
        assertEquals(1, resolver.delete(other, null, null));

        ContentValues update = new ContentValues();
        update.put("is_agree", 0);
        // Only is_agree is sent, so the row's gif_path must come back unchanged below.
        assertEquals(1, resolver.update(gif, update, "package_name=?", new String[]{"com.example.keyboard"}));
        Cursor cursor = resolver.query(gif, new String[]{"gif_path", "is_agree"}, "package_name=?",
                new String[]{"com.example.keyboard"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("/sdcard/com.rennemex.bmoji/HAHAmoji", cursor.getString(0));
        assertEquals(0, cursor.getInt(1));
        cursor.close();
        assertEquals(1, resolver.delete(gif, "package_name=?", new String[]{"com.example.keyboard"}));
    }
}
