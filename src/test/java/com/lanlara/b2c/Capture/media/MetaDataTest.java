/*
 * Checks that MetaData is written encrypted and reads back. The case number is put in
 * SecurePreferences, and a MetaData picks it up along with a new GUID, a location, a video code
 * and a chunk number, then saves to a file path. A second MetaData on the same path must return
 * every one of those values.
 */
package com.lanlara.b2c.Capture.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;

import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Security.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

    @Test
    public void savedMetaDataIsEncryptedAndLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // loadFromSharedPreferences reads the case number from this secure preference key.
        new SecurePreferences(context).edit().putString("textfield6", "CLM-100234").apply();
        String path = new File(context.getFilesDir(), "CLM100234-01022024_101500.yrfxtt").getPath();
        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(8f);

        MetaData saved = new MetaData(context, path);
        saved.loadFromSharedPreferences(context);
        saved.generateNewGUID();
        saved.setLocationItem(new LocationItem(fix));
        saved.setVideoCode("video-7");
        saved.setLastCompleteChunk(3);
        saved.save();

        // The plain case number must not appear anywhere in the saved file's bytes.
        assertFalse(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("CLM-100234"));
        // The constructor alone loads the saved file, because no further call comes before the
        // assertions.
        MetaData loaded = new MetaData(context, path);
        assertEquals(saved.getGUID(), loaded.getGUID());
        assertEquals("CLM-100234", loaded.getCaseNumber());
        // The position is latitude, longitude and accuracy joined by commas and ended by a
        // semicolon, so 51.5, -0.12 and 8f give the string shown.
        assertEquals("51.5,-0.12,8.0;", loaded.getPositionData());
        assertEquals("video-7", loaded.getVideoCode());
        assertEquals(3, loaded.getLastCompleteChunk());
        assertEquals(saved.getStartTimeAsString(), loaded.getStartTimeAsString());
    }
}
