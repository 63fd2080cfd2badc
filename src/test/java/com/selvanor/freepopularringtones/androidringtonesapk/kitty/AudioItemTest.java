/*
 * Checks that an AudioItem written to a Parcel and read back keeps its identity, text, tags and
 * live-stream source, and that a live stream counts as remote but not cacheable.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesAParcelRoundTrip() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Title", "Text", AudioItem.SourceType.LIVE_STREAM);
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to where the write began; without it, readParcelable would start reading at the
        // end of the data.
        parcel.setDataPosition(0);
        // The class loader lets the parcel find the class named in the data that writeParcelable
        // wrote.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertEquals("Title", copy.title);
        assertEquals("Text", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("2020", copy.year);
        assertTrue(copy.source.isLiveStream());
        assertTrue(copy.isRemote());
        assertFalse(copy.isCacheable());
        // The empty item must not count as the same as a real one.
        assertFalse(AudioItem.areSame(AudioItem.empty(), copy));
    }
}
