/*
 * Builds one questionnaire section (S1 of claim CLM1) in the database, holding a radio list, a
 * check-box list, a date, a time and a signature element, with the lists drawing on items a, b and
 * c of group G. Each test opens the section through Quest_SectionManager, finds a widget by its
 * element ID used as view tag, and drives it like a user. It then reads back what was written with
 * stored(), or the media row with sign(). setUp must run before openSection, which reads the rows
 * it inserts.
 */
package com.lanlara.b2c.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_SectionManager;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.Signature.SignatureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The questionnaire's list, date, time and signature widgets, in a section built as the questionnaire builds it. */
@RunWith(RobolectricTestRunner.class)
public class QuestWidgetsTest {

    private static final String CLAIM = "CLM1";
    private Activity mActivity;
    private ThemePack mTheme;
    /**
     * Row IDs returned by insertElement; findViewWithTag matches with equals, so the section must
     * tag each widget with an Integer of the same value.
     */
    private int mRadio, mChecks, mDate, mTime, mSignature;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so openSection can later
        // call setContentView on it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mTheme = new ThemeManager(mActivity, false, 1f).getCurrentThemePack();
        Db_Connector db = new Db_Connector(mActivity);
        db.open();
        ContentValues section = new ContentValues();
        section.put("claim_ref", CLAIM);
        section.put("section", "S1");
        section.put("avatar_stage", 1);
        section.put("section_status", 1);
        db.insertNewQuest_Section(section);
        // Items inserted in the order a, b, c; the tests rely on the lists showing one button per
        // item in this order, so button index 1 stands for b.
        for (String key : new String[]{"a", "b", "c"}) {
            ContentValues item = new ContentValues();
            item.put("claim_ref", CLAIM);
            item.put("list_group", "G");
            item.put("item_key", key);
            item.put("item_name", "Item " + key);
            db.insertNewQuest_ListGroup_Item(item);
        }
        mRadio = insertElement(db, "RadioButtonList");
        mChecks = insertElement(db, "CheckBoxList");
        mDate = insertElement(db, "Date");
        mTime = insertElement(db, "Time");
        mSignature = insertElement(db, "Signature");
        db.close();
    }

    /**
     * Every element is required ("true"), starts at status 1, belongs to S1 with parent_type 0,
     * and uses list group G whatever its type; the tests expect status 2 once a required answer is
     * given and 1 again when it is cleared.
     */
    private static int insertElement(Db_Connector db, String type) {
        ContentValues element = new ContentValues();
        element.put("claim_ref", CLAIM);
        element.put("element_section", "S1");
        element.put("parent_type", 0);
        element.put("element", type);
        element.put("element_title", type);
        element.put("element_type", type);
        element.put("element_is_required", "true");
        element.put("element_list_group", "G");
        element.put("element_status", 1);
        return db.insertNewQuest_Element(element);
    }

    /**
     * Builds a fresh manager each call, so a second call shows the section as rebuilt from stored
     * rows; idling the main looper runs work posted while the views were built, before a test
     * touches them.
     */
    private Quest_SectionManager openSection() {
        Quest_SectionManager section = new Quest_SectionManager();
        // Validation changes are ignored here; the tests read the resulting status from the
        // database instead.
        section.setupSectionElements(mActivity, false, "S1", new Db_Connector(mActivity), mTheme, new Quest_SectionManager.SectionCallBack() {
            @Override
            public void validationChanged(int ID, int value) {
            }
        }, CLAIM);
        mActivity.setContentView(section.getLayout());
        shadowOf(Looper.getMainLooper()).idle();
        return section;
    }

    /**
     * Returns {element_status, element_values} as read from the database, not from the view, so
     * assertions see only what the manager actually wrote; it expects the element's row to exist.
     */
    private String[] stored(int elementID) {
        Db_Connector db = new Db_Connector(mActivity);
        db.open();
        Cursor c = db.getQuest_Element(elementID);
        c.moveToFirst();
        String[] result = {c.getString(c.getColumnIndex("element_status")), c.getString(c.getColumnIndex("element_values"))};
        c.close();
        db.close();
        return result;
    }

    /**
     * Depth-first with each parent ahead of its children, in child order, so a list index follows
     * layout order.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void radioAndCheckBoxListsHandTheSelectionToTheValidator() {
        Quest_SectionManager section = openSection();
        LinearLayout layout = section.getLayout();

        // Clicking the second radio button writes status 2 at once, but the value b is only
        // checked after saveSectionDetails.
        all(layout.findViewWithTag(mRadio), RadioButton.class).get(1).performClick();
        assertEquals("2", stored(mRadio)[0]);

        List<CheckBox> boxes = all(layout.findViewWithTag(mChecks), CheckBox.class);
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        assertEquals("2", stored(mChecks)[0]);
        // The values are asserted only after this save: radio b, and the ticked boxes joined in
        // item order with a comma, a then c.
        section.saveSectionDetails();
        assertEquals("b", stored(mRadio)[1]);
        assertEquals("a,c", stored(mChecks)[1]);

        // Unticking both boxes leaves the required list empty, so its status drops back from 2 to
        // 1.
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        assertEquals("1", stored(mChecks)[0]);
    }

    @Test
    public void datePickerHandsBackTheDateAndTheTimePicked() {
        LinearLayout layout = openSection().getLayout();

        TextView date = layout.findViewWithTag(mDate);
        date.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March: shown as 15-03-2024 and stored as
        // 20240315.
        all(dialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2024, 2, 15);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so any work the positive button's listener posts runs before the text and the row
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15-03-2024", date.getText().toString());
        assertEquals("20240315", stored(mDate)[1]);
        assertEquals("2", stored(mDate)[0]);

        TextView time = layout.findViewWithTag(mTime);
        time.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = all(dialog.getWindow().getDecorView(), TimePicker.class).get(0);
        // Hour 9 and minute 5 come back zero-padded as 09:05, both on screen and in the stored
        // value.
        picker.setCurrentHour(9);
        picker.setCurrentMinute(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:05", time.getText().toString());
        assertEquals("09:05", stored(mTime)[1]);
    }

    /** Taps the form's signature box, signs the pad and saves: the element's one media row, read back. */
    private String[] sign(SignatureView form) {
        form.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        SignatureView pad = all(root, SignatureView.class).get(0);
        // Down, move and up at 0, 10 and 20 ms draw one stroke from (10,10) through (60,40) to
        // (90,20).
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        // Every button labelled Save in the dialog is clicked; the dialog must be closed
        // afterwards.
        for (Button button : all(root, Button.class)) {
            if (button.getText().toString().equals("Save")) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());

        Db_Connector db = new Db_Connector(mActivity);
        db.open();
        Cursor media = db.getMediaForElement(mSignature);
        // Exactly one media row per element, which the second test relies on after signing again.
        assertEquals(1, media.getCount());
        media.moveToFirst();
        // The row read back: {media file path, claim ref, upload id, upload state}.
        String[] row = {media.getString(media.getColumnIndex("media_filename")), media.getString(media.getColumnIndex("claim_ref")),
                media.getString(media.getColumnIndex("media_upload_id")), media.getString(media.getColumnIndex("media_uploadstate"))};
        media.close();
        db.close();
        return row;
    }

    @Test
    public void savedSignatureIsAMediaItemOfTheClaimThatTheQuestionnaireReadsBackAndANewOneReplaces() throws Exception {
        SignatureView form = openSection().getLayout().findViewWithTag(mSignature);
        // A fresh section shows no signature drawable until one has been saved.
        assertNull(form.getDrawable());
        String[] first = sign(form);
        assertTrue(new File(first[0]).length() > 0);
        assertEquals(CLAIM, first[1]);
        assertEquals("0", first[3]);
        // The metadata file shares the image's name with MetaData.FILE_EXTENSION, and its GUID
        // must match the row's upload id.
        String metadata = MediaItem.changeFilenameExtension(first[0], MetaData.FILE_EXTENSION);
        assertEquals(first[2], new MetaData(mActivity, metadata).getGUID());
        // Reopening rebuilds the section from stored rows, so the saved signature now comes back
        // as the view's drawable.
        SignatureView reopened = openSection().getLayout().findViewWithTag(mSignature);
        assertNotNull(reopened.getDrawable());

        Thread.sleep(1000); // media files are named by the second
        String[] second = sign(reopened);
        assertTrue(new File(second[0]).exists());
        // The new signature replaces the old one: the first image and its metadata file are gone,
        // and the upload id is new.
        assertTrue(!new File(first[0]).exists() && !new File(metadata).exists());
        assertTrue(!second[2].equals(first[2]));
        // Deletes the files left under the second signature's name, for each of the three
        // extensions.
        for (String ext : new String[]{"yrfcip", "yrfxtt", "yrfcip_th"}) new File(MediaItem.changeFilenameExtension(second[0], ext)).delete();
    }
}
