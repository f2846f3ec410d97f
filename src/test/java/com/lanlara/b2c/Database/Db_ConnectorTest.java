/*
 * Tests Db_Connector queries on the Robolectric application's database. It covers media rows with
 * their upload state and selection, and questionnaire elements that still need an answer. Rows are
 * built with the row helper, and each insert returns the new row's id, which the tests then use to
 * update or select that row.
 */
package com.lanlara.b2c.Database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.lanlara.b2c.Database.Records.Media_Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Db_ConnectorTest {

    /**
     * One connector per test instance; each test opens it before any query.
     */
    private final Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());

    /** Values given as numbers are stored as numbers, as the app's own inserts do. */
    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException, and any value that is not an Integer is cast to String.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) values.put((String) pairs[i], (Integer) pairs[i + 1]);
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return values;
    }

    private static int count(android.database.Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void mediaWaitsForUploadUntilItsStateIsSet() {
        db.open();
        // as a call's bookmark photo is stored: no upload state or selection given
        int waiting = db.insertNewMedia(row("claim_ref", "C1", "media_element_id", 7, "media_filename", "/m/a.yrfcip", "media_type", 0));
        int uploaded = db.insertNewMedia(row("claim_ref", "C1", "media_element_id", 7, "media_filename", "/m/b.yrfdiv", "media_type", 1));
        // Another claim with no media_type given, which must not show up in C1's lists.
        db.insertNewMedia(row("claim_ref", "C2", "media_element_id", 8, "media_filename", "/m/c.yrfcip"));
        db.updateMediaItem(row("media_uploadstate", 1), uploaded);

        // Of C1's two rows, only the one whose upload state was never set is pending.
        ArrayList<Media_Record> pending = db.getMediaNotUploaded("C1");
        assertEquals(1, pending.size());
        assertEquals(waiting, pending.get(0).getID());
        assertEquals("/m/a.yrfcip", pending.get(0).getFilename());

        // Both C1 rows use element 7, and the second one comes back with media_type 1, so here
        // rows follow insert order.
        ArrayList<Media_Record> forElement = db.getMediaListForElement(7);
        assertEquals(2, forElement.size());
        assertEquals(1, forElement.get(1).getMediaType());

        // Neither insert set a selection, so the count is zero until selectMediaForUpload marks
        // one row.
        assertEquals(0, db.getSelectedMediaForUploadCount("C1"));
        db.selectMediaForUpload(waiting, true);
        assertEquals(1, db.getSelectedMediaForUploadCount("C1"));
    }

    @Test
    public void requiredElementsLeftCountOnlyOpenSectionElements() {
        db.open();
        // In section S, two C1 elements have parent_type 0; the parent_type 3 element and the C2
        // element must not be counted.
        int open = db.insertNewQuest_Element(row("claim_ref", "C1", "element_section", "S", "parent_type", 0, "element_status", 1));
        db.insertNewQuest_Element(row("claim_ref", "C1", "element_section", "S", "parent_type", 0, "element_status", 1));
        db.insertNewQuest_Element(row("claim_ref", "C1", "element_section", "S", "parent_type", 3, "element_status", 1));
        db.insertNewQuest_Element(row("claim_ref", "C2", "element_section", "S", "parent_type", 0, "element_status", 1));

        assertEquals(2, count(db.getQuest_ElementsRequiredForSection("S", "C1")));
        // Status 2 removes this element from the required count, leaving one in the section and
        // one in the claim.
        db.updateQuest_Element(row("element_status", 2), open);
        assertEquals(1, count(db.getQuest_ElementsRequiredForSection("S", "C1")));
        assertEquals(1, count(db.getQuest_ElementsRequiredForClaim("C1")));
        db.close();
    }
}
