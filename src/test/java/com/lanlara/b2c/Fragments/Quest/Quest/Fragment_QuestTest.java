/*
 * Exercises the questionnaire screen inside the logged-in main activity. Each test opens Your
 * Claim from the home menu and answers elements through their real controls: pickers in dialogs,
 * check boxes, text, radio buttons, spinners and repeats. It then checks the tab text of each
 * section and the element rows stored through Db_Connector. Helpers find controls by an element's
 * visible title and read stored columns by section and element name. Choreographer frames stay
 * paused for each test so that idling can end, and media rows are inserted directly, as a capture
 * writes them.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import static com.lanlara.b2c.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Fragment_Quest_Submission;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The questionnaire screen, through Activity_B2C logged in against the local server's questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class Fragment_QuestTest {
    private LocalServer server;
    private Activity_B2C main;
    /**
     * Shared by the helpers, each of which opens and closes it around one query.
     */
    private final Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());

    @Before
    public void openMainScreen() throws Exception {
        server = LocalServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // GPS is enabled on the location manager's shadow before login, so the app finds the
        // provider on from the start.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = login(server);
        // The Submit logo flashes for ever: frames run only as the clock moves, or idling never ends
        ShadowChoreographer.setPaused(true);
        // Waits until all three of the claim's sections have avatar_seq_fn set, so the sync has
        // stored them before a test opens the questionnaire.
        idleUntil("the section files", () -> count("avatar_seq_fn") == 3);
    }

    @After
    public void stop() {
        // The paused flag is static Robolectric state, so it is cleared here and does not carry
        // over into later tests.
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    private void openYourClaim() {
        // The menu button is found by its command rather than by its label text.
        find(main.findViewById(R.id.frame_container), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM).performClick();
        // Both the fragment type and its view are checked, because the fragment can be in place
        // before its view exists.
        idleUntil("Your Claim", () -> screen() instanceof Fragment_Quest && screen().getView() != null);
    }

    /**
     * The fragment currently in the main container, which is the home screen or the questionnaire.
     */
    private android.app.Fragment screen() { return main.getFragmentManager().findFragmentById(R.id.frame_container); }

    private View quest() { return screen().getView(); }

    /** The claim's sections whose column is set. */
    private int count(String column) {
        // Opened and closed on every call, because the polling lambda in the setup calls this
        // repeatedly.
        db.open();
        Cursor c = db.getAllQuest_Sections(CLAIM);
        int n = 0;
        while (c.moveToNext()) if (c.getString(c.getColumnIndex(column)) != null) n++;
        c.close();
        db.close();
        return n;
    }

    /**
     * Returns the column of the last row whose element name matches, or null; values come back as
     * strings, even _id, so callers parse ids themselves.
     */
    private String column(String section, String element, String column) {
        db.open();
        Cursor c = db.getQuest_ElementsForSection(section, CLAIM);
        String value = null;
        while (c.moveToNext()) if (element.equals(c.getString(c.getColumnIndex("element")))) value = c.getString(c.getColumnIndex(column));
        c.close();
        db.close();
        return value;
    }

    /**
     * Depth first, root included, in child order, so indexes 0, 1 and 2 follow the order of the
     * layout.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The controls of this type in the element titled title (its label's nearest holder of one). */
    private <T extends View> List<T> controls(String title, Class<T> type) {
        View v = find(quest(), title);
        assertNotNull("no element " + title, v);
        while (all(v, type).isEmpty()) v = (View) v.getParent();
        return all(v, type);
    }

    /** The section's tab, whose text is "<name>\n<status>". */
    private TextView tab(String name) {
        // Matching the name together with its newline stops one section name that begins another
        // from matching.
        for (TextView t : all(quest(), TextView.class)) if (t.getText().toString().startsWith(name + "\n")) return t;
        throw new AssertionError("no tab " + name);
    }

    private AlertDialog pick(String title) {
        // The first image beside the title opens the picker, which is then the latest dialog.
        controls(title, ImageView.class).get(0).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<TextView> removes() {
        List<TextView> removes = new ArrayList<>();
        // Each repeat shows one such label, so the size is the number of repeats on screen.
        for (TextView t : all(quest(), TextView.class)) if (t.getText().toString().equals("Remove\n(Hold)")) removes.add(t);
        return removes;
    }

    /**
     * Null while no Submit logo is shown, which tells the tests the claim is not yet ready to
     * submit.
     */
    private SVGButton logo(String label) { return labelled(main.findViewById(R.id.frame_container_logo), label); }

    /** Answers every Incident element as a user does; the photo is a media row, as the capture writes it. */
    private void fillIncident() {
        AlertDialog date = pick("Date of the incident");
        // DatePicker months count from zero, so month 2 is shown as 03 and stored as 0315 in the
        // element's value.
        all(date.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2024, 2, 15);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog time = pick("Time of the incident");
        TimePicker picker = all(time.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setCurrentHour(9);
        picker.setCurrentMinute(5);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first and third damage boxes, which are stored as "1,3".
        controls("Type of damage", CheckBox.class).get(0).performClick();
        controls("Type of damage", CheckBox.class).get(2).performClick();
        controls("What happened?", EditText.class).get(0).setText("A pipe burst");
        // The second radio button, stored as "2".
        controls("Reported to the police?", RadioButton.class).get(1).performClick();
        controls("Room affected", Spinner.class).get(0).setSelection(2);
        // One frame lets the spinner deliver its selection before the media row is added.
        frame();
        ContentValues photo = new ContentValues();
        photo.put("claim_ref", CLAIM);
        // The media row points at the DamagePhotos element's _id, as a capture for that element
        // would.
        photo.put("media_element_id", Integer.parseInt(column("Incident", "DamagePhotos", "_id")));
        photo.put("media_filename", "photo.jpg");
        photo.put("media_type", 0);
        db.open();
        db.insertNewMedia(photo);
        db.close();
    }

    @Test
    public void everyElementTypeIsAnsweredAndFoundOnReturn() {
        openYourClaim();
        assertEquals("Incident\nIncomplete", tab("Incident").getText().toString());
        fillIncident();
        // Switching tabs and then leaving the questionnaire must keep the answers in both
        // sections.
        tab("Your details").performClick();
        controls("Contact me by email", CheckBox.class).get(0).performClick();
        main.onBackPressed();
        idleUntil("Home", () -> !(screen() instanceof Fragment_Quest));

        openYourClaim();
        assertEquals("Incident\nComplete", tab("Incident").getText().toString());
        // Date and time fields carry their element's _id as a tag.
        assertEquals("15-03-2024", ((TextView) quest().findViewWithTag(Integer.parseInt(column("Incident", "IncidentDate", "_id")))).getText().toString());
        assertEquals("09:05", ((TextView) quest().findViewWithTag(Integer.parseInt(column("Incident", "IncidentTime", "_id")))).getText().toString());
        List<CheckBox> damage = controls("Type of damage", CheckBox.class);
        assertTrue(damage.get(0).isChecked() && !damage.get(1).isChecked() && damage.get(2).isChecked());
        assertEquals("A pipe burst", controls("What happened?", EditText.class).get(0).getText().toString());
        assertTrue(controls("Reported to the police?", RadioButton.class).get(1).isChecked());
        assertEquals(2, controls("Room affected", Spinner.class).get(0).getSelectedItemPosition());
        // The photo row shows on its element as a one-item count.
        assertNotNull(find(quest(), "1 Media Item"));
        // The stored values joined by "|": date digits, time, checked boxes, text, radio position,
        // spinner position and media count.
        assertEquals("20240315|09:05|1,3|A pipe burst|2|2|1", column("Incident", "IncidentDate", "element_values") + "|"
                + column("Incident", "IncidentTime", "element_values") + "|" + column("Incident", "DamageType", "element_values") + "|"
                + column("Incident", "Description", "element_values") + "|" + column("Incident", "PoliceReported", "element_values") + "|"
                + column("Incident", "Room", "element_values") + "|" + column("Incident", "DamagePhotos", "element_values"));
        assertEquals("1", column("YourDetails", "ContactByEmail", "element_values"));
    }

    @Test
    public void repeatsAndRequiredElementsDecideTheSectionStatusAndTheSubmitLogo() {
        openYourClaim();
        tab("Damaged items").performClick();
        // Add is clicked through the label's parent, and each click makes one more repeat.
        View add = find(quest(), "Add");
        ((View) add.getParent()).performClick();
        controls("Item", EditText.class).get(0).setText("Sofa");
        controls("Value (GBP)", EditText.class).get(0).setText("450");
        ((View) add.getParent()).performClick();
        assertEquals(2, removes().size());
        // A long press on the second repeat's label removes it, leaving one stored repeat row.
        removes().get(1).performLongClick();
        assertEquals(1, removes().size());
        int repeatable = Integer.parseInt(column("Items", "DamagedItems", "_id"));
        db.open();
        Cursor repeats = db.getQuest_RepeatedSubSections(repeatable, CLAIM);
        assertEquals(1, repeats.getCount());
        repeats.close();
        db.close();
        // One filled repeat is not enough: the section stays incomplete until the declaration box
        // is ticked.
        assertEquals("Damaged items\nIncomplete", tab("Damaged items").getText().toString());
        controls("The above is true to the best of my knowledge", CheckBox.class).get(0).performClick();
        assertEquals("Damaged items\nComplete", tab("Damaged items").getText().toString());

        // Incident's required answers are still empty: it stays incomplete and the logo at default
        tab("Incident").performClick();
        assertEquals("Incident\nIncomplete", tab("Incident").getText().toString());
        assertNull(logo("Submit"));
        fillIncident();
        tab("Your details").performClick();
        // Incident is reopened after the answers are given, before its status is read.
        tab("Incident").performClick();
        assertEquals("Incident\nComplete", tab("Incident").getText().toString());
        // With Incident complete, the Submit logo is now shown.
        assertNotNull(logo("Submit"));

        logo("Submit").performClick();
        // The logo opens the submission screen in the main container.
        idleUntil("the submission screen", () -> screen() instanceof Fragment_Quest_Submission);
    }

    @Test
    public void aStoredRepeatIsRemovedWithItsMediaAndItsSectionCheckedAgain() throws Exception {
        openYourClaim();
        tab("Damaged items").performClick();
        // The declaration is ticked first, so only the unnamed second repeat can keep the section
        // incomplete.
        controls("The above is true to the best of my knowledge", CheckBox.class).get(0).performClick();
        View add = find(quest(), "Add");
        ((View) add.getParent()).performClick();
        controls("Item", EditText.class).get(0).setText("Sofa");
        controls("Value (GBP)", EditText.class).get(0).setText("450");
        ((View) add.getParent()).performClick();
        // the second repeat's photo, its item left unnamed
        int repeatable = Integer.parseInt(column("Items", "DamagedItems", "_id"));
        // Finds the ItemPhoto element of the last repeat; photoElement stays 0 if no element has
        // that name.
        db.open();
        Cursor repeat = db.getQuest_RepeatedSubSections(repeatable, CLAIM);
        repeat.moveToLast();
        Cursor elements = db.getQuest_RepeatedSubSectionElements(repeat.getInt(repeat.getColumnIndex("_id")), CLAIM);
        int photoElement = 0;
        while (elements.moveToNext()) if ("ItemPhoto".equals(elements.getString(elements.getColumnIndex("element")))) photoElement = elements.getInt(elements.getColumnIndex("_id"));
        repeat.close();
        elements.close();
        // A real file, so that deleting it along with the repeat can be seen.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "item.yrfcip");
        assertTrue(photo.createNewFile());
        ContentValues media = new ContentValues();
        media.put("claim_ref", CLAIM);
        media.put("media_element_id", photoElement);
        media.put("media_filename", photo.getPath());
        db.insertNewMedia(media);
        db.close();
        // Leaving and reopening makes the removal act on a repeat that is loaded from storage.
        main.onBackPressed();
        idleUntil("Home", () -> !(screen() instanceof Fragment_Quest));

        openYourClaim();
        tab("Damaged items").performClick();
        // The second repeat's item has no name, so the section is incomplete.
        assertEquals("Damaged items\nIncomplete", tab("Damaged items").getText().toString());
        removes().get(1).performLongClick();
        assertEquals(1, removes().size());
        // Only the filled repeat is left, so the section is complete again, and the photo file and
        // its media row are gone.
        assertEquals("Damaged items\nComplete", tab("Damaged items").getText().toString());
        assertFalse(photo.exists());
        db.open();
        Cursor left = db.getMediaForElement(photoElement);
        assertEquals(0, left.getCount());
        left.close();
        db.close();
    }
}
