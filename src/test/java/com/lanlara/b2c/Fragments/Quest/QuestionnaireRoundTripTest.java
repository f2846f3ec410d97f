/*
 * Downloads a claim's questionnaire from a LocalServer and checks the rows Quest_Processor stored
 * for it. It then answers some elements and checks the JSON that the submission Quest_Processor
 * builds back from those rows. Each test starts from loginAndDownload, which logs in, keeps the
 * AuthCode and stores the questionnaire before opening db. stop closes db and then the server. The
 * rows helper turns a cursor into a map keyed by name, so the tests pick rows by name rather than
 * by query order.
 */
package com.lanlara.b2c.Fragments.Quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Processor;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.server.LocalServer;
import com.lanlara.b2c.server.ServerCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The questionnaire as the server sends it, stored by Quest_Processor, and the answers built back for SaveQuestionnaire. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireRoundTripTest {

    /**
     * Claim reference used for the login and the download, and passed to every lookup, since each
     * stored row is queried by it.
     */
    private static final String CLAIM = "CLM-100234";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Db_Connector db = new Db_Connector(context);
    private LocalServer server;
    private String authCode;

    @Before
    public void loginAndDownload() throws Exception {
        server = LocalServer.start(0);
        // The login answer must be parsed first, because it carries the AuthCode that the
        // questionnaire request below needs.
        JSONObject login = ServerCalls.login(server, CLAIM, "4821");
        assertTrue(Login_Processor.parseForResult(login, context, CLAIM));
        authCode = login.getJSONObject("ServiceResult").getString("AuthCode");
        // parseForResult returns false when storing fails, which fails the setup before any test
        // runs.
        assertTrue(Quest_Processor.parseForResult(ServerCalls.questionnaire(server, CLAIM, authCode), context, CLAIM));
        // Opened only after both processors have written their rows, and closed in stop before the
        // server goes down.
        db.open();
    }

    @After
    public void stop() {
        db.close();
        server.stop();
    }

    /** Element name -> row, for the rows of a cursor. */
    private static Map<String, ContentValues> rows(Cursor c) {
        Map<String, ContentValues> rows = new HashMap<>();
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            // Every column is read as a string, so numeric columns such as _id come back as text,
            // and getAsInteger parses them again for the lookups below.
            for (String name : c.getColumnNames()) row.put(name, c.getString(c.getColumnIndex(name)));
            // Rows are keyed by their element column when the cursor has one, otherwise by
            // section. A later row with the same name replaces an earlier one, so the map's size
            // counts distinct names: three section rows give size 3.
            rows.put(row.getAsString(c.getColumnIndex("element") >= 0 ? "element" : "section"), row);
        }
        // The cursor is closed here, so callers always pass a fresh query and never reuse the
        // cursor afterwards.
        c.close();
        return rows;
    }

    private static int count(Cursor c) {
        // Reads the row count, then closes the cursor so that the count assertions leave no cursor
        // open.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void questionnaireIsStoredForTheClaim() {
        Cursor quest = db.getQuest(CLAIM);
        assertTrue(quest.moveToFirst());
        assertEquals("Home", quest.getString(quest.getColumnIndex("category")));
        quest.close();

        Map<String, ContentValues> sections = rows(db.getAllQuest_Sections(CLAIM));
        // Three sections are expected, and Incident must carry section_status "1" and its avatar
        // sequence.
        assertEquals(3, sections.size());
        assertEquals("1", sections.get("Incident").getAsString("section_status"));
        assertEquals("incident-seq", sections.get("Incident").getAsString("avatar_seq"));

        // Incident's elements are looked up by the section's _id. IncidentDate is expected with
        // element_status "1" and IncidentTime with "0".
        Map<String, ContentValues> incident = rows(db.getQuest_ElementsForSection(sections.get("Incident").getAsInteger("_id"), CLAIM));
        assertEquals(8, incident.size());
        assertEquals("1", incident.get("IncidentDate").getAsString("element_status"));
        assertEquals("0", incident.get("IncidentTime").getAsString("element_status"));
        assertEquals("Image", incident.get("DamagePhotos").getAsString("element_media_options"));
        assertEquals(4, count(db.getQuest_ListGroup_Items("Rooms", CLAIM)));

        // PersonalDetails is a sub-section: its _id selects all five of its elements, and through
        // the required query only Firstname, Surname and Phone.
        Cursor sub = db.getQuest_SubSection("PersonalDetails", CLAIM);
        assertTrue(sub.moveToFirst());
        Map<String, ContentValues> personal = rows(db.getQuest_ElementsForSubSection(sub.getString(sub.getColumnIndex("_id")), CLAIM));
        Map<String, ContentValues> required = rows(db.getQuest_RequiredElementsForSubSection(sub.getString(sub.getColumnIndex("_id")), CLAIM));
        sub.close();
        assertEquals(5, personal.size());
        assertEquals(Set.of("Firstname", "Surname", "Phone"), required.keySet());
        assertEquals("John", personal.get("Firstname").getAsString("element_values"));
        // The elements of the DamagedItemTpl template are looked up by template name, not by
        // section; four are expected.
        assertEquals(4, count(db.getQuest_ElementsForTemplate("DamagedItemTpl", CLAIM)));
    }

    @Test
    public void answersAreBuiltBackForSubmission() throws Exception {
        Cursor section = db.getQuest_Section("Incident", CLAIM);
        assertTrue(section.moveToFirst());
        Map<String, ContentValues> incident = rows(db.getQuest_ElementsForSection(section.getInt(section.getColumnIndex("_id")), CLAIM));
        section.close();
        ContentValues answer = new ContentValues();
        answer.put("element_values", "Burst pipe");
        // Answers Description by writing element_values onto its row, found by the element's _id.
        db.updateQuest_Element(answer, incident.get("Description").getAsInteger("_id"));
        ContentValues media = new ContentValues();
        media.put("claim_ref", CLAIM);
        // Links one media item to DamagePhotos through media_element_id. The built JSON must show
        // its media_upload_id as the MediaStreamId.
        media.put("media_element_id", incident.get("DamagePhotos").getAsInteger("_id"));
        media.put("media_upload_id", "media-guid-1");
        db.insertNewMedia(media);
        // one instance of a repeated sub-section, with its copied element, as the sub-section manager saves it
        ContentValues instance = new ContentValues();
        instance.put("claim_ref", CLAIM);
        instance.put("section", "PersonalDetails");
        instance.put("parent_element", "PersonalDetails");
        instance.put("section_instance", 1);
        // The returned id ties the copied element below to this instance through sect_id.
        int instanceId = db.insertNewQuest_RepeatedSubSection(instance);
        ContentValues copy = new ContentValues();
        copy.put("claim_ref", CLAIM);
        copy.put("parent_type", 2);
        copy.put("sect_id", instanceId);
        copy.put("element", "Firstname");
        copy.put("element_values", "John");
        db.insertNewQuest_RepeatedSubSectionElement(copy);

        // The submission package has its own Quest_Processor, written out in full because the
        // imported one is the download processor.
        JSONObject built = com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Processor
                .generateQuestionnaireReturn(context, CLAIM, authCode);

        assertEquals(CLAIM, built.getString("ClaimRef"));
        assertEquals("Q-HOME", built.getString("ParentId"));
        assertEquals("Home", built.getString("Catagory"));
        JSONArray sections = built.getJSONArray("Sections");
        assertEquals(3, sections.length());
        Map<String, JSONObject> values = new HashMap<>();
        // The first built section is expected to be Incident. The first Values entry of each
        // element is mapped by element name.
        JSONArray elements = sections.getJSONObject(0).getJSONArray("Elements");
        for (int i = 0; i < elements.length(); i++)
            values.put(elements.getJSONObject(i).getString("Element"), elements.getJSONObject(i).getJSONArray("Values").getJSONObject(0));
        assertEquals("Burst pipe", values.get("Description").getString("Value"));
        // An element that was never answered must come back with Value absent or JSON null, not
        // with a text value.
        assertTrue(values.get("IncidentTime").isNull("Value"));
        assertEquals("media-guid-1", values.get("DamagePhotos").getJSONArray("MediaItems").getJSONObject(0).getString("MediaStreamId"));
        // Likewise, an element with no linked media has MediaItems absent or null.
        assertTrue(values.get("Description").isNull("MediaItems"));

        // Repeated sub-section instances go under SubSections, apart from Sections. getString
        // turns a number into its text, so the inserted instance 1 reads "1".
        JSONObject repeated = built.getJSONArray("SubSections").getJSONObject(0);
        assertEquals("PersonalDetails", repeated.getString("ParentElement"));
        assertEquals("1", repeated.getString("SectionInstance"));
        assertEquals("John", repeated.getJSONArray("Elements").getJSONObject(0).getJSONArray("Values").getJSONObject(0).getString("Value"));
    }
}
