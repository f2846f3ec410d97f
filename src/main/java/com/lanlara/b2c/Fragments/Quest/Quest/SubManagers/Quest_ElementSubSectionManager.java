/*
 * Builds the on-screen body of one questionnaire subsection for a claim and keeps it in step with
 * the local database, including any number of repeated instances of it. setupSubSection loads the
 * element definitions, then wraps each stored instance in a SubSectionRepeater, which draws a
 * title bar plus one view per element and hangs a validator on each required element. Each
 * validator writes the element's value and status (1 open, 2 done) to its database row, then works
 * out the parent element's status again and reports it through SectionCallBack. The repeat button
 * copies the definitions into new database rows, and the remove button deletes an instance and
 * renumbers the rest. setupSubSection must run before getLayout or saveSectionDetails, and
 * saveSectionDetails copies widget values back into the instance rows.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The constructor sets nothing, so every field except the two lists stays null or zero until
 * setupSubSection runs; before that, getLayout returns null and saveSectionDetails returns an
 * empty string.
 */
public class Quest_ElementSubSectionManager {
    /**
     * Outer vertical container. It holds each instance's layout in list order, followed by the
     * repeat button when the subsection is repeatable and editable; new instances are inserted
     * just before that button.
     */
    private LinearLayout mDetailsView;
    private boolean mReadOnly;
    /**
     * Copied from the theme pack during setup; the repeaters read the margin from mThemePack
     * directly.
     */
    private int mElementMargin;
    /**
     * Database ID of the parent element. It is written as element_id on new repeated-section rows
     * and as parent_element_id on new element rows, and its own row receives the recomputed
     * element_status.
     */
    private int mElementGenID;
    private ThemePack mThemePack;
    /**
     * Expand animation played on each newly added instance; it is reset before each start so it
     * replays from the beginning every time.
     */
    private Animation mAnimSubSectionEnter;
    /**
     * Receives the parent status (1 or 2) whenever it is worked out again: during setup, after a
     * removal and after any required element changes.
     */
    private SectionCallBack mCallback;
    private String mClaimRef;
    /**
     * Value of the "section" column from the subsection record, or from the template section when
     * no subsection record exists; it stays null if neither is found. Each inserted
     * repeated-section row copies it.
     */
    private String mSubSectionSection;
    private String mSubSectionTitle;
    private String mParentElement;
    private boolean mRepeatable;
    /**
     * Set at the end of setupSubSection from whether the required-elements query for the parent
     * returned any row.
     */
    private boolean mRequiresValidation;
    private Context mContext;
    /**
     * Element definitions that new instances copy. Their IDs are those of the definition rows, not
     * of any instance's rows, so validators never address these objects.
     */
    private ArrayList<Quest_ElementManager> quest_template_elements = new ArrayList<>();
    /**
     * Instances in display order. A repeater's position in this list is its index, which
     * reAlignRepeaterIndex restores after each removal.
     */
    private ArrayList<SubSectionRepeater> quest_repeated_subsections = new ArrayList<>();
    /**
     * Shared connector, opened and closed around each setup, add and remove. The validators open
     * their own connector per call instead.
     */
    private Db_Connector dbConnector;

    /**
     * Callback through which the owner learns the parent element's status: 1 while required work
     * is open, 2 otherwise.
     */
    public interface SectionCallBack{
        public void validationChanged(int elementID,int status);
    }

    /**
     * Lets a repeater's remove button ask the manager to remove it, passing the repeater's current
     * index.
     */
    private interface SubSectionRepeaterInterface {
        void remove(int index);
    }

    public Quest_ElementSubSectionManager() {

    }

    /**
     * Order of work: load element definitions (by the subsection key, else by mElementQuestID);
     * build repeaters for stored instances, or create a first one; add the repeat button; then
     * work out the parent status. The callback can fire inside this method. ElementID identifies
     * the parent element, and all queries are narrowed by claimRef.
     */
    public void setupSubSection(Context context, boolean ReadOnly, String mElementQuestID, String mSubSection, String claimRef, String mSubSectionTitle, int ElementID, String parentElement, ThemePack themePack,boolean Repeatable, SectionCallBack callback) {
        // Loaded once per setup and reused for every instance added later.
        mAnimSubSectionEnter = AnimationUtils.loadAnimation(context, R.anim.quest_subsection_expand);
        mReadOnly = ReadOnly;
        this.mSubSectionTitle = mSubSectionTitle;
        this.mCallback = callback;
        this.mClaimRef = claimRef;
        this.mParentElement = parentElement;
        this.mElementGenID = ElementID;
        this.mRepeatable=Repeatable;

        this.mContext = context;
        this.mThemePack = themePack;
        this.mElementMargin = themePack.mElementMargin;

        //build up list of elements
        dbConnector = new Db_Connector(context);
        // Stays open through all the queries, inserts and status updates below; it is closed at
        // the very end of setup.
        dbConnector.open();
        // The subsection record is looked up by its key; when found, its _id selects the element
        // definitions. Otherwise the template section and its elements are looked up by the quest
        // ID.
        Cursor cursorSubSection = dbConnector.getQuest_SubSection(mSubSection, this.mClaimRef);
        if (cursorSubSection.moveToFirst()) {
            mSubSectionSection = cursorSubSection.getString(cursorSubSection.getColumnIndex("section"));
            // The record's _id is passed to the element query as a string.
            int autoID = cursorSubSection.getInt((cursorSubSection.getColumnIndex("_id")));
            Cursor cursorElements = dbConnector.getQuest_ElementsForSubSection(String.valueOf(autoID), this.mClaimRef);
            if (cursorElements.moveToFirst()) {
                do {
                    // Each element row becomes one Quest_ElementManager carrying every column. The
                    // same copy appears in the two loops below, which also set sect_id because
                    // their rows belong to a stored instance.
                    Quest_ElementManager newRecord = new Quest_ElementManager();
                    newRecord.setID(cursorElements.getInt(cursorElements.getColumnIndex("_id")));
                    newRecord.setQuestID(cursorElements.getString(cursorElements.getColumnIndex("element_quest_id")));
                    newRecord.setClaimRef(cursorElements.getString(cursorElements.getColumnIndex("claim_ref")));
                    newRecord.setDefaultValue(cursorElements.getString(cursorElements.getColumnIndex("element_default_value")));
                    newRecord.setElement(cursorElements.getString(cursorElements.getColumnIndex("element")));
                    newRecord.setElementType(cursorElements.getString(cursorElements.getColumnIndex("element_type")));
                    newRecord.setFormatType(cursorElements.getString(cursorElements.getColumnIndex("element_format_type")));
                    newRecord.setGroupList(cursorElements.getString(cursorElements.getColumnIndex("element_list_group")));
                    newRecord.setInstructions(cursorElements.getString(cursorElements.getColumnIndex("element_instructions")));
                    newRecord.setIsRequired(cursorElements.getString(cursorElements.getColumnIndex("element_is_required")));
                    newRecord.setMediaOptions(cursorElements.getString(cursorElements.getColumnIndex("element_media_options")));
                    newRecord.setRepeatable(cursorElements.getString(cursorElements.getColumnIndex("element_repeatable")));
                    newRecord.setSectionID(cursorElements.getString(cursorElements.getColumnIndex("element_section")));
                    newRecord.setTitle(cursorElements.getString(cursorElements.getColumnIndex("element_title")));
                    newRecord.setValues(cursorElements.getString(cursorElements.getColumnIndex("element_values")));
                    newRecord.setStatus(cursorElements.getInt(cursorElements.getColumnIndex("element_status")));
                    quest_template_elements.add(newRecord);
                } while (cursorElements.moveToNext());
            }
            // Cursors are closed once read, and the built objects keep no link to them.
            cursorElements.close();
        } else {
            // Fallback used when no subsection record exists for this key and claim. If this query
            // also returns nothing, the definition list stays empty, so new instances get no
            // elements.
            Cursor cursorSubSectionTemplate = dbConnector.getQuest_TemplateSection(mElementQuestID, this.mClaimRef);
            if (cursorSubSectionTemplate.moveToFirst()) {
                mSubSectionSection = cursorSubSectionTemplate.getString(cursorSubSectionTemplate.getColumnIndex("section"));

                // Keyed by the quest ID rather than by a record _id, unlike the first branch.
                Cursor cursorElements = dbConnector.getQuest_ElementsForTemplate(mElementQuestID, this.mClaimRef);
                if (cursorElements.moveToFirst()) {
                    do {
                        Quest_ElementManager newRecord = new Quest_ElementManager();
                        newRecord.setID(cursorElements.getInt(cursorElements.getColumnIndex("_id")));
                        newRecord.setQuestID(cursorElements.getString(cursorElements.getColumnIndex("element_quest_id")));
                        newRecord.setClaimRef(cursorElements.getString(cursorElements.getColumnIndex("claim_ref")));
                        newRecord.setDefaultValue(cursorElements.getString(cursorElements.getColumnIndex("element_default_value")));
                        newRecord.setElement(cursorElements.getString(cursorElements.getColumnIndex("element")));
                        newRecord.setElementType(cursorElements.getString(cursorElements.getColumnIndex("element_type")));
                        newRecord.setFormatType(cursorElements.getString(cursorElements.getColumnIndex("element_format_type")));
                        newRecord.setGroupList(cursorElements.getString(cursorElements.getColumnIndex("element_list_group")));
                        newRecord.setInstructions(cursorElements.getString(cursorElements.getColumnIndex("element_instructions")));
                        newRecord.setIsRequired(cursorElements.getString(cursorElements.getColumnIndex("element_is_required")));
                        newRecord.setMediaOptions(cursorElements.getString(cursorElements.getColumnIndex("element_media_options")));
                        newRecord.setRepeatable(cursorElements.getString(cursorElements.getColumnIndex("element_repeatable")));
                        newRecord.setSectionID(cursorElements.getString(cursorElements.getColumnIndex("element_section")));
                        newRecord.setTitle(cursorElements.getString(cursorElements.getColumnIndex("element_title")));
                        newRecord.setValues(cursorElements.getString(cursorElements.getColumnIndex("element_values")));
                        newRecord.setStatus(cursorElements.getInt(cursorElements.getColumnIndex("element_status")));
                        quest_template_elements.add(newRecord);
                    } while (cursorElements.moveToNext());
                }
                cursorElements.close();
            }
            cursorSubSectionTemplate.close();
        }
        cursorSubSection.close();

        // Full width, height wrapped to content, with children stacked vertically.
        mDetailsView = new LinearLayout(context);
        mDetailsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDetailsView.setOrientation(LinearLayout.VERTICAL);
        // Stored instances for this parent element and claim, each with its own element rows.
        // These decide whether a first instance must be created below.
        Cursor cursorRepeatedSections = dbConnector.getQuest_RepeatedSubSections(ElementID, this.mClaimRef);
        if (cursorRepeatedSections.moveToFirst()) {
            // Repeatable: each instance gets a remove callback, and its index is the list size at
            // the time it is added. For example, three stored instances get indexes 0, 1 and 2 in
            // cursor order.
            if (mRepeatable) {
                do {
                    int ID = cursorRepeatedSections.getInt(cursorRepeatedSections.getColumnIndex("_id"));
                    // The element rows of one stored instance, selected by that instance's _id.
                    Cursor cursorElements = dbConnector.getQuest_RepeatedSubSectionElements(ID, this.mClaimRef);
                    ArrayList<Quest_ElementManager> quest_repeatedsubsection_elements = new ArrayList<>();
                    // Here the repeater is created only inside this branch, so a stored instance
                    // whose element query returns no rows gets no repeater and is not shown.
                    if (cursorElements.moveToFirst()) {
                        do {
                            Quest_ElementManager newRecord = new Quest_ElementManager();
                            newRecord.setID(cursorElements.getInt(cursorElements.getColumnIndex("_id")));
                            newRecord.setQuestID(cursorElements.getString(cursorElements.getColumnIndex("element_quest_id")));
                            newRecord.setClaimRef(cursorElements.getString(cursorElements.getColumnIndex("claim_ref")));
                            newRecord.setDefaultValue(cursorElements.getString(cursorElements.getColumnIndex("element_default_value")));
                            newRecord.setElement(cursorElements.getString(cursorElements.getColumnIndex("element")));
                            newRecord.setElementType(cursorElements.getString(cursorElements.getColumnIndex("element_type")));
                            newRecord.setFormatType(cursorElements.getString(cursorElements.getColumnIndex("element_format_type")));
                            newRecord.setGroupList(cursorElements.getString(cursorElements.getColumnIndex("element_list_group")));
                            newRecord.setInstructions(cursorElements.getString(cursorElements.getColumnIndex("element_instructions")));
                            newRecord.setIsRequired(cursorElements.getString(cursorElements.getColumnIndex("element_is_required")));
                            newRecord.setMediaOptions(cursorElements.getString(cursorElements.getColumnIndex("element_media_options")));
                            newRecord.setRepeatable(cursorElements.getString(cursorElements.getColumnIndex("element_repeatable")));
                            newRecord.setSectionID(cursorElements.getString(cursorElements.getColumnIndex("element_section")));
                            newRecord.setTitle(cursorElements.getString(cursorElements.getColumnIndex("element_title")));
                            newRecord.setRepeatedSectID(cursorElements.getInt(cursorElements.getColumnIndex("sect_id")));
                            newRecord.setValues(cursorElements.getString(cursorElements.getColumnIndex("element_values")));
                            newRecord.setStatus(cursorElements.getInt(cursorElements.getColumnIndex("element_status")));
                            quest_repeatedsubsection_elements.add(newRecord);
                        } while (cursorElements.moveToNext());

                        // Removal runs in this order: toast, delete the instance row, delete its
                        // element media and files, work out the parent status again, remove the
                        // view, drop the list entry, renumber. Every get(index) comes before
                        // remove(index), because afterwards that slot holds the next instance.
                        quest_repeated_subsections.add(new SubSectionRepeater(quest_repeatedsubsection_elements, mContext, ID,quest_repeated_subsections.size(),mSubSectionTitle, new SubSectionRepeaterInterface() {
                            @Override
                            public void remove(int index) {
                                // The title already ends in " : ", which the repeater constructor
                                // added, and the index text is appended after it.
                                StaticPopups.showToastMessage("REMOVED: " + quest_repeated_subsections.get(index).mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(index),mContext, mThemePack, Toast.LENGTH_SHORT);
                                // The connector was closed at the end of setup, so it has to be
                                // reopened for this later user action.
                                dbConnector.open();
                                dbConnector.deleteQuest_RepeatedSubSection(quest_repeated_subsections.get(index).getRepeatedSubSectionID(),mClaimRef);
                                // As for a new instance: its media go, and the parent status is
                                // worked out again.
                                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);
                                recheckParentStatus(dbConnector);
                                dbConnector.close();
                                // The view is found through the list entry, so it must be removed
                                // before the entry is dropped.
                                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());
                                quest_repeated_subsections.remove(index);
                                // For example, removing index 1 of three instances moves the last
                                // one to position 1; renumbering sets its index to 1 and redraws
                                // its title, so its remove button then passes 1.
                                reAlignRepeaterIndex();
                            }
                        }, false, null,ReadOnly));
                    }
                    cursorElements.close();
                } while (cursorRepeatedSections.moveToNext());
            }else{
                do{
                    int ID = cursorRepeatedSections.getInt(cursorRepeatedSections.getColumnIndex("_id"));
                    Cursor cursorElements = dbConnector.getQuest_RepeatedSubSectionElements(ID, this.mClaimRef);
                    ArrayList<Quest_ElementManager> quest_repeatedsubsection_elements = new ArrayList<>();
                    if (cursorElements.moveToFirst()) {

                        do {
                            Quest_ElementManager newRecord = new Quest_ElementManager();
                            newRecord.setID(cursorElements.getInt(cursorElements.getColumnIndex("_id")));
                            newRecord.setQuestID(cursorElements.getString(cursorElements.getColumnIndex("element_quest_id")));
                            newRecord.setClaimRef(cursorElements.getString(cursorElements.getColumnIndex("claim_ref")));
                            newRecord.setDefaultValue(cursorElements.getString(cursorElements.getColumnIndex("element_default_value")));
                            newRecord.setElement(cursorElements.getString(cursorElements.getColumnIndex("element")));
                            newRecord.setElementType(cursorElements.getString(cursorElements.getColumnIndex("element_type")));
                            newRecord.setFormatType(cursorElements.getString(cursorElements.getColumnIndex("element_format_type")));
                            newRecord.setGroupList(cursorElements.getString(cursorElements.getColumnIndex("element_list_group")));
                            newRecord.setInstructions(cursorElements.getString(cursorElements.getColumnIndex("element_instructions")));
                            newRecord.setIsRequired(cursorElements.getString(cursorElements.getColumnIndex("element_is_required")));
                            newRecord.setMediaOptions(cursorElements.getString(cursorElements.getColumnIndex("element_media_options")));
                            newRecord.setRepeatable(cursorElements.getString(cursorElements.getColumnIndex("element_repeatable")));
                            newRecord.setSectionID(cursorElements.getString(cursorElements.getColumnIndex("element_section")));
                            newRecord.setTitle(cursorElements.getString(cursorElements.getColumnIndex("element_title")));
                            newRecord.setRepeatedSectID(cursorElements.getInt(cursorElements.getColumnIndex("sect_id")));
                            newRecord.setValues(cursorElements.getString(cursorElements.getColumnIndex("element_values")));
                            newRecord.setStatus(cursorElements.getInt(cursorElements.getColumnIndex("element_status")));
                            quest_repeatedsubsection_elements.add(newRecord);
                        } while (cursorElements.moveToNext());


                    }
                    cursorElements.close();
                    // The _id is read again from the same cursor row, so it equals ID.
                    quest_repeated_subsections.add(new SubSectionRepeater(quest_repeatedsubsection_elements, context,cursorRepeatedSections.getInt(cursorRepeatedSections.getColumnIndex("_id")), 0,mSubSectionTitle, false, null,ReadOnly));
                }while (cursorRepeatedSections.moveToNext());

            }

            //From table we create Linear Layouts and populate them into mDetails
            generateSectionViews(mDetailsView);
            // Added after the instances, so the button is the last child;
            // generateNewRepeaterSubSection inserts new instances at the button's position, which
            // keeps it last.
            if (Repeatable&&!mReadOnly){
                View repeatButtonView = Quest_ViewGenerator.generateRepeatableView(context,mSubSectionTitle,themePack);
                repeatButtonView.setOnClickListener(RepeatOnClickListener);
                mDetailsView.addView(repeatButtonView);
            }
        } else {

            // No stored instance yet. A non-repeatable subsection gets exactly one instance right
            // away, with its rows inserted. A repeatable one starts with only the repeat button,
            // or, if read-only, with an empty container.
            if (!mRepeatable){ //only adds if this was NOT a repeatable section

                //need to insert into Repeated Section table
                int repeatedSectionID = insertRepeatedSection(dbConnector,ElementID);
                //we then pass in the element set we have captured from the template
                quest_repeated_subsections.add(new SubSectionRepeater(quest_template_elements, context,repeatedSectionID, 0,mSubSectionTitle, true, dbConnector,ReadOnly));
                // Adds the single instance just created; no repeat button follows it.
                generateSectionViews(mDetailsView);
            }else{
                if (!mReadOnly){
                    View repeatButtonView = Quest_ViewGenerator.generateRepeatableView(context,mSubSectionTitle,themePack);
                    repeatButtonView.setOnClickListener(RepeatOnClickListener);
                    mDetailsView.addView(repeatButtonView);
                }
            }
        }
        // Closed only after both branches have finished reading it.
        cursorRepeatedSections.close();

        // Status is worked out here only if the parent has required child rows. If this returns
        // nothing, the parent's stored status is left as it is and no callback fires.
        Cursor cursorRequiredElements_Required = dbConnector.getQuestAll_RepeatedSubSectionElements_Required(mElementGenID,mClaimRef);
        if (cursorRequiredElements_Required.moveToFirst()) {
            // Any row returned means a required child is still open, so the parent stays at 1.
            // The callback fires during setup, so it must already be usable before this method
            // is called.
            recheckParentStatus(dbConnector);
            mRequiresValidation=true;
        }else{
            mRequiresValidation=false;
        }
        cursorRequiredElements_Required.close();

        // Later adds and removals reopen this same connector; validators use their own.
        dbConnector.close();

    }

    /**
     * Inserts one repeated-section row under the given parent element and returns its new ID,
     * which becomes the instance's mRepeatedSubSectionID and the sect_id of its element rows. The
     * connector must already be open.
     */
    private int insertRepeatedSection(Db_Connector dbConnector,int elementID) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("section", mSubSectionSection);
        contentValues.put("section_name", mSubSectionTitle);
        contentValues.put("claim_ref", this.mClaimRef);
        contentValues.put("element_id",elementID);
        contentValues.put("parent_element", this.mParentElement);
        int repeatedSectionID = dbConnector.insertNewQuest_RepeatedSubSection(contentValues);
        // Clearing the values after the insert has no effect on the returned ID.
        contentValues.clear();
        return repeatedSectionID;
    }

    /**
     * Appends each instance layout in list order. It is called once during setup, before the
     * repeat button is added, so the button stays below all instances.
     */
    private void generateSectionViews(LinearLayout detailsView) {
        for (SubSectionRepeater repeater : quest_repeated_subsections) {
            detailsView.addView(repeater.getLayout());
        }
    }

    /**
     * Stores and reports the parent's status again: 1 while any of its required children is
     * still open, else 2. The connector must be open.
     */
    private void recheckParentStatus(Db_Connector dbConnector){
        // Any row returned sets status 1; an empty result sets 2.
        Cursor cursorRequiredElements = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
        ContentValues contentValues = new ContentValues();
        if (cursorRequiredElements.moveToFirst()){
            contentValues.put("element_status", 1);
            // The parent's own row is updated before the callback fires, so both always carry the
            // same value.
            dbConnector.updateQuest_Element(contentValues, mElementGenID);
            mCallback.validationChanged(mElementGenID,1);
        }else{
            contentValues.put("element_status", 2);
            dbConnector.updateQuest_Element(contentValues, mElementGenID);
            mCallback.validationChanged(mElementGenID,2);
        }
        contentValues.clear();
        cursorRequiredElements.close();
    }

    /**
     * v is the repeat button. The new layout is inserted at the button's current child index,
     * which pushes the button down by one; with a null view it is appended at the end instead. The
     * new index is the list size before adding, so with two instances present the new one is index
     * 2.
     */
    private void generateNewRepeaterSubSection(View v){
        dbConnector.open();
        // The new repeated-section row must exist first: its ID becomes the sect_id of the element
        // rows the repeater constructor inserts through this same open connector.
        int repeatedSectionID = insertRepeatedSection(dbConnector,mElementGenID);
        //we then pass in the element set we have captured from the template
        SubSectionRepeater newRepeater = (new SubSectionRepeater(quest_template_elements, mContext,repeatedSectionID, quest_repeated_subsections.size(),mSubSectionTitle, new SubSectionRepeaterInterface() {
            @Override
            public void remove(int index) {
                StaticPopups.showToastMessage("REMOVED: " + quest_repeated_subsections.get(index).mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(index),mContext, mThemePack, Toast.LENGTH_SHORT);
                // This reopens the connector; it is closed after the parent re-check below.
                dbConnector.open();
                // The instance is found by its current index, which renumbering keeps equal to its
                // list position.
                dbConnector.deleteQuest_RepeatedSubSection(quest_repeated_subsections.get(index).getRepeatedSubSectionID(),mClaimRef);
                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);
                // Here the view and list entry are removed before the parent status is worked out
                // again, the reverse of the order in the removal path used during setup.
                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());

                // Renumbering after the removal keeps later instances' remove buttons pointing at
                // their new positions.
                quest_repeated_subsections.remove(index);
                reAlignRepeaterIndex();

                    recheckParentStatus(dbConnector);
                    dbConnector.close();
            }
        }, true, dbConnector,mReadOnly));
        // Added to the list before its view is placed, so the list and the container stay in the
        // same order.
        quest_repeated_subsections.add(newRepeater);
        if (v==null){
            mDetailsView.addView(newRepeater.getLayout());
        }else{
            mDetailsView.addView(newRepeater.getLayout(),mDetailsView.indexOfChild(v));

        }
        // reset rewinds the shared animation, which may still hold the state of an earlier run.
        mAnimSubSectionEnter.reset();
        newRepeater.getLayout().startAnimation(mAnimSubSectionEnter);
        // Closed before the toast; the repeater's element rows are already inserted by this point.
        dbConnector.close();
        // The toast reads the index through getIndex, which is the position the new repeater was
        // given above.
        StaticPopups.showToastMessage("ADDED: " + newRepeater.mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(newRepeater.getIndex()),mContext, mThemePack, Toast.LENGTH_SHORT);
    }

    /**
     * Sets each repeater's index to its list position and refreshes its title. For example,
     * positions 0, 1 and 2 after a removal give indexes 0, 1 and 2 again.
     */
    private void reAlignRepeaterIndex(){
        for (int i=0;i<quest_repeated_subsections.size();i++){
            quest_repeated_subsections.get(i).updateIndex(i);
        }
    }

    /**
     * Null until setupSubSection has run.
     */
    public LinearLayout getLayout() {
        return mDetailsView;
    }

    /**
     * Saves every instance through the connector passed in, which this method neither opens nor
     * closes. It returns the 1-based instance numbers, for example "1,2,3" for indexes 0, 1 and 2,
     * or an empty string when there are no instances.
     */
    public String saveSectionDetails(Db_Connector dbConnector) {
        // comma separated list of the 1-based instance numbers that were saved
        String subSectionParentElementValue = "";
        for (SubSectionRepeater repeater : quest_repeated_subsections) {
            repeater.saveDetails(dbConnector);
            if (subSectionParentElementValue.length() == 0) {
                subSectionParentElementValue = String.valueOf(repeater.getIndex() + 1);
            } else {
                subSectionParentElementValue = subSectionParentElementValue + "," + String.valueOf(repeater.getIndex() + 1);
            }
        }
        return subSectionParentElementValue;
    }

    /**
     * One instance of the subsection. It owns its element objects, its layout, the ID of its
     * repeated-section row, and its zero-based position in the manager's list.
     */
    private class SubSectionRepeater {
        /**
         * Replaced by the caller's list when an existing instance is loaded; filled with fresh
         * copies when a new one is created.
         */
        private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<>();
        private LinearLayout mSubSectionDetails;
        /**
         * Zero-based position in quest_repeated_subsections. saveDetails stores it plus one as
         * section_instance.
         */
        private int mIndex;
        private Context mContext;
        /**
         * Row ID of this instance's repeated-section record, written as sect_id on its element
         * rows.
         */
        private int mRepeatedSubSectionID;
        private SubSectionRepeaterInterface subInterface;
        private TextView txtRemove;
        private TextView txtSectionTitle;
        private String mSubSectionTitle;
        private boolean mRequiresValidation;


        /**
         * Editable variant with a toolbar and remove button. When newRecord is true, the elements
         * are copied and inserted as rows through dbCon, which must be open. Elements marked
         * required then get validators, and each element view is added below the toolbar.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> elements, Context context,int setID, int index,String subSectionTitle,SubSectionRepeaterInterface subSectionInterface,boolean newRecord,Db_Connector dbCon,boolean readOnly) {
            this.mRepeatedSubSectionID = setID;
            this.subInterface = subSectionInterface;
            this.mContext = context;
            // The " : " suffix is part of the stored title, so updateIndex and the toasts show the
            // title, then " : ", then the index text.
            this.mSubSectionTitle = subSectionTitle + " : ";
            this.mIndex = index;
            mSubSectionDetails = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Vertical margins separate stacked instances.
            params.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(params);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);
            // Read-only instances keep the default background.
            if (!readOnly){
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }
            // Built before the element views so the title bar is the first child.
            setupToolBar();
            // Only definition fields are copied. The ID is filled in by insertElementRecords, and
            // quest ID, claim ref, instructions and repeatable are not copied.
            if (newRecord) {
                for (Quest_ElementManager element : elements) {
                    // A new object per instance, so instances never share views, validators or row
                    // IDs with the template or with each other.
                    Quest_ElementManager newElement = new Quest_ElementManager();
                    newElement.setElement(element.getElement());
                    newElement.setElementType(element.getElementType());
                    newElement.setFormatType(element.getFormatType());
                    newElement.setGroupList(element.getGroupList());
                    newElement.setMediaOptions(element.getMediaOptions());
                    newElement.setSectionID(element.getSectionID());
                    newElement.setTitle(element.getTitle());
                    newElement.setDefaultValue(element.getDefaultValue());
                    newElement.setValues(element.getValues());
                    newElement.setIsRequired(element.getIsRequired());
                    newElement.setStatus(element.getStatus());
                    quest_elements.add(newElement);
                }
                insertElementRecords(dbCon);
            } else { // existing records are used as loaded
                // The list is taken over rather than copied, so it is shared with the caller.
                this.quest_elements = elements;
            }

            // Only elements whose required flag is exactly "true" get a validator. Every element,
            // required or not, still gets a view.
            for (Quest_ElementManager element : quest_elements) {
                String isRequired = element.getIsRequired();
                if (isRequired != null && isRequired.length() > 0) {
                    if (isRequired.equals("true")) {
                        //Required value for this item, validate it whenever its value changes
                        element.mValidator = new Quest_ViewGenerator.Element_Validator() {
                            @Override
                            public void elementValueChanged(int elementID,String value) {
                                for (Quest_ElementManager element : quest_elements) {
                                    if (element.getID()==elementID){
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        ContentValues contentValues = new ContentValues();
                                        // Upper-casing lets the stored type name, for example
                                        // "TextBox", match these case labels.
                                        switch (element.getElementType().toUpperCase()) {
                                            case "TEXTBOX":
                                                if (value != null && value.length() > 0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "TEXTAREA":
                                                if (value != null && value.length() > 0 ) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;

                                            // Only "1" counts as checked. "0" is treated like
                                            // empty: status 1 and the label shown.
                                            case "CHECKBOX":
                                                if (value != null && value.length() > 0 ) {
                                                    if (value.equals("1")) {
                                                        contentValues.put("element_values", value);
                                                        contentValues.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                    } else {
                                                        contentValues.put("element_values", "");
                                                        contentValues.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1f);
                                                    }
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            // "0" counts as no selection, the same as an empty
                                            // value.
                                            case "DROPDOWNLIST":
                                                if (value != null && value.length() > 0 && !value.equals("0")) {

                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);

                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            // List types update their rows from the int variant
                                            // below; here they change nothing, but the parent
                                            // status is still worked out again.
                                            case "CHECKBOXLIST":
                                                break;
                                            case "DATE":
                                                if (value != null&&value.length()>0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "TIME":
                                                if (value != null&&value.length()>0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "RADIOBUTTONLIST":
                                                break;
                                            // Status comes from stored media rows, not from value.
                                            // For example, three media rows store element_values 3
                                            // with status 2; none stores 0, with status 1 if
                                            // required and 2 if not.
                                            case "MEDIA":
                                                String isRequired = element.getIsRequired();

                                                Cursor mediaItemsCursor = dbConnector.getMediaForElement(element.getID());
                                                if (mediaItemsCursor.moveToFirst()) {

                                                    int vals = mediaItemsCursor.getCount();
                                                    if (vals>=1){
                                                        contentValues.put("element_values", mediaItemsCursor.getCount());
                                                        contentValues.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                    }

                                                } else {
                                                    //empty cursor, check if element is required
                                                    if (isRequired.equals("true")) {
                                                        contentValues.put("element_values", 0);
                                                        contentValues.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1f);

                                                    }else{
                                                        contentValues.put("element_values", 0);
                                                        contentValues.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                    }


                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                        }

                                        //now check parent again, if required elements are still open the parent stays in status 1, otherwise 2
                                        contentValues.clear();

                                        // Runs for every matched type, including those that wrote
                                        // nothing.
                                        recheckParentStatus(dbConnector);
                                        dbConnector.close();
                                        // Stops after the first matching element, since IDs
                                        // identify rows.
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void elementValueChanged(int elementID,int value) {
                                for (Quest_ElementManager element : quest_elements) {
                                    if (element.getID()==elementID){
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        ContentValues contentValues = new ContentValues();
                                        switch (element.getElementType().toUpperCase()){
                                            case "DROPDOWNLIST":
                                                break;
                                            case "CHECKBOXLIST":
                                                if (value>0){
                                                    if (element.getStatus()!=2){
                                                        // The in-memory status is kept in step, so the "!=
                                                        // 2" check above holds on later calls.
                                                        element.setStatus(2);
                                                        contentValues.put("element_status",2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }else if (value == 0){
                                                    if (element.getStatus() != 1){
                                                        element.setStatus(1);
                                                        contentValues.put("element_status",1);
                                                        element.getElementValidateLabelView().setAlpha(1f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }
                                                break;
                                            case "RADIOBUTTONLIST":
                                                if (value>0){
                                                    if (element.getStatus()!=2){
                                                        element.setStatus(2);
                                                        contentValues.put("element_status",2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }else if (value == 0){
                                                    if (element.getStatus() != 1){
                                                        element.setStatus(1);
                                                        contentValues.put("element_status",1);
                                                        element.getElementValidateLabelView().setAlpha(1f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }
                                                break;
                                            // Same media rule as the string variant, but the
                                            // warning label is left as it is.
                                            case "MEDIA":
                                                String isRequired = element.getIsRequired();

                                                Cursor mediaItemsCursor = dbConnector.getMediaForElement(element.getID());
                                                if (mediaItemsCursor.moveToFirst()) {

                                                    int vals = mediaItemsCursor.getCount();
                                                    if (vals>=1){
                                                        contentValues.put("element_values", mediaItemsCursor.getCount());
                                                        contentValues.put("element_status", 2);
                                                    }


                                                } else {
                                                    //empty cursor, check if element is required
                                                    if (isRequired.equals("true")) {
                                                        contentValues.put("element_values", 0);
                                                        contentValues.put("element_status", 1);
                                                    }else{
                                                        contentValues.put("element_values", 0);
                                                        contentValues.put("element_status", 2);
                                                    }
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                        }
                                        contentValues.clear();
                                        // The parent status is worked out inline, the same way
                                        // recheckParentStatus does it, except that the callback
                                        // fires before the parent row is written.
                                        Cursor cursorRequiredElements = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                        if (cursorRequiredElements.moveToFirst()){
                                            mCallback.validationChanged(mElementGenID,1);
                                            contentValues.put("element_status", 1);
                                        }else{
                                            mCallback.validationChanged(mElementGenID,2);
                                            contentValues.put("element_status", 2);
                                        }
                                        dbConnector.updateQuest_Element(contentValues, mElementGenID);


                                        cursorRequiredElements.close();
                                        dbConnector.close();
                                        break;
                                    }
                                }

                            }
                        };

                    }
                }
                // The element, with any validator attached above, goes to the view generator
                // together with the manager's shared connector and read-only flag.
                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, dbConnector, mClaimRef,mReadOnly));

            }
        }

        /**
         * Header-only variant used for non-repeatable instances. It has no remove button or remove
         * callback, and its title is built by addHeader without an instance number. Its validators
         * handle fewer types: other types fall through to the default case, where the row is left
         * unchanged but the parent status is still worked out again.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> elements, Context context,int setID, int index,String subSectionTitle,boolean newRecord,Db_Connector dbCon,boolean readOnly) {
            this.mRepeatedSubSectionID = setID;
            // Unlike the first constructor, no " : " is appended here; addHeader adds " :" to the
            // displayed text.
            this.mSubSectionTitle = subSectionTitle;
            this.mContext = context;
            this.mIndex = index;
            mSubSectionDetails = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(params);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);
            if (!readOnly){
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }
            // addHeader also sets txtSectionTitle, so updateIndex works on this header too.
            addHeader(subSectionTitle);
            if (newRecord) {
                for (Quest_ElementManager element : elements) {
                    Quest_ElementManager newElement = new Quest_ElementManager();
                    newElement.setElement(element.getElement());
                    newElement.setElementType(element.getElementType());
                    newElement.setFormatType(element.getFormatType());
                    newElement.setGroupList(element.getGroupList());
                    newElement.setMediaOptions(element.getMediaOptions());
                    newElement.setSectionID(element.getSectionID());
                    newElement.setTitle(element.getTitle());
                    newElement.setDefaultValue(element.getDefaultValue());
                    newElement.setValues(element.getValues());
                    newElement.setIsRequired(element.getIsRequired());
                    newElement.setStatus(element.getStatus());
                    quest_elements.add(newElement);
                }
                insertElementRecords(dbCon);
            } else { // existing records are used as loaded
                this.quest_elements = elements;
            }

            for (Quest_ElementManager element : quest_elements) {
                String isRequired = element.getIsRequired();
                if (isRequired != null && isRequired.length() > 0) {
                    if (isRequired.equals("true")) {
                        //Required value for this item, validate it whenever its value changes
                        element.mValidator = new Quest_ViewGenerator.Element_Validator() {
                            @Override
                            public void elementValueChanged(int elementID,String value) {
                                for (Quest_ElementManager element : quest_elements) {
                                    if (element.getID()==elementID){
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        ContentValues contentValues = new ContentValues();
                                        switch (element.getElementType().toUpperCase()) {
                                            case "TEXTBOX":
                                                if (value != null && value.length() > 0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "TEXTAREA":
                                                if (value != null && value.length() > 0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "CHECKBOX":
                                                // A single condition: anything other than "1",
                                                // including null, is treated as unchecked.
                                                if (value != null && value.length() > 0 && value.equals("1")) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "DROPDOWNLIST":
                                                if (value != null && value.length() > 0 && !value.equals("0")) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "DATE":
                                                if (value != null && value.length() > 0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            case "TIME":
                                                if (value != null && value.length() > 0) {
                                                    contentValues.put("element_values", value);
                                                    contentValues.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0f);
                                                }else{
                                                    contentValues.put("element_values", "");
                                                    contentValues.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1f);
                                                }
                                                dbConnector.updateQuest_Element(contentValues, element.getID());
                                                break;
                                            // Types not listed leave their own row untouched.
                                            default:
                                                break;
                                        }

                                        //now check parent again, if required elements are still open the parent stays in status 1, otherwise 2
                                        contentValues.clear();

                                        recheckParentStatus(dbConnector);
                                        dbConnector.close();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void elementValueChanged(int elementID,int value) {
                                for (Quest_ElementManager element : quest_elements) {
                                    if (element.getID()==elementID){
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        ContentValues contentValues = new ContentValues();
                                        switch (element.getElementType().toUpperCase()){
                                            case "CHECKBOXLIST":
                                                if (value>0){
                                                    if (element.getStatus()!=2){
                                                        element.setStatus(2);
                                                        contentValues.put("element_status",2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }else if (value == 0){
                                                    if (element.getStatus() != 1){
                                                        element.setStatus(1);
                                                        contentValues.put("element_status",1);
                                                        element.getElementValidateLabelView().setAlpha(1f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }
                                                break;
                                            case "RADIOBUTTONLIST":
                                                if (value>0){
                                                    if (element.getStatus()!=2){
                                                        element.setStatus(2);
                                                        contentValues.put("element_status",2);
                                                        element.getElementValidateLabelView().setAlpha(0f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }else if (value == 0){
                                                    if (element.getStatus() != 1){
                                                        element.setStatus(1);
                                                        contentValues.put("element_status",1);
                                                        element.getElementValidateLabelView().setAlpha(1f);
                                                        dbConnector.updateQuest_Element(contentValues,element.getID());
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        contentValues.clear();
                                        recheckParentStatus(dbConnector);
                                        dbConnector.close();
                                        break;
                                    }
                                }
                            }
                        };
                    }
                }
                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, dbConnector, mClaimRef,mReadOnly));
            }
        }

        /**
         * Used for the row delete and for every instance element update.
         */
        public int getRepeatedSubSectionID() {
            return mRepeatedSubSectionID;
        }

        public int getIndex() {
            return mIndex;
        }

        /**
         * Stores the new position and redraws the title with a fade-in lasting 740 ms. Only the
         * text changes; the remove button reads mIndex when it is pressed, so it follows
         * automatically.
         */
        public void updateIndex(int newIndex) {
            this.mIndex = newIndex;
            if (txtSectionTitle != null) {
                txtSectionTitle.setAlpha(0f);
                txtSectionTitle.animate().setDuration(740).setInterpolator(new AccelerateInterpolator()).alpha(1f).alphaBy(1f).start();
                txtSectionTitle.setText(mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(mIndex));
            }
        }

        /**
         * Inserts one row per element, linked to this instance through sect_id and
         * parent_element_id and marked with parent_type 2. Each returned row ID is stored on the
         * element, so validators, saveDetails and media lookups address the new rows.
         */
        public void insertElementRecords(Db_Connector dbConnector) {
            ContentValues contentValues = new ContentValues();
            for (Quest_ElementManager element : quest_elements) {
                contentValues.put("element_media_options", element.getMediaOptions());
                contentValues.put("element_type", element.getElementType());
                contentValues.put("element_format_type", element.getFormatType());
                contentValues.put("element_list_group", element.getGroupList());
                contentValues.put("element", element.getElement());
                contentValues.put("element_title", element.getTitle());

                contentValues.put("sect_id", mRepeatedSubSectionID);
                contentValues.put("claim_ref", mClaimRef);
                contentValues.put("parent_type", 2);
                contentValues.put("parent_element_id", mElementGenID);
                contentValues.put("element_default_value",element.getDefaultValue());
                contentValues.put("element_is_required", element.getIsRequired());
                contentValues.put("element_status", element.getStatus());

                int autoID = dbConnector.insertNewQuest_RepeatedSubSectionElement(contentValues);
                element.setID(autoID);
                // Cleared per element, so no column carries over to the next insert.
                contentValues.clear();
            }
        }

        /**
         * For each element, deletes the files named in its media rows and then the rows
         * themselves. The connector must be open.
         */
        public void cleanUpBeforeDelete(Db_Connector dbCon){
            for (Quest_ElementManager element : quest_elements) {
                Cursor mediaItemsCursor = dbCon.getMediaForElement(element.getID());
                if (mediaItemsCursor.moveToFirst()){
                    do{
                        String filename = mediaItemsCursor.getString(mediaItemsCursor.getColumnIndex("media_filename"));
                        Helper_File_IO.deleteFile(filename);
                    }while(mediaItemsCursor.moveToNext());
                }
                dbCon.removeMediaForElement(element.getID());
                mediaItemsCursor.close();
            }

        }

        /**
         * First stores section_instance as the index plus one (index 0 gives 1), then copies each
         * widget's value into its element row. Type matching here is case-sensitive, so only the
         * exact spellings below are saved.
         */
        public void saveDetails(Db_Connector dbConnector) {
            ContentValues IndexContentValues = new ContentValues();
            IndexContentValues.put("section_instance", mIndex+1);
            dbConnector.updateQuest_RepeatedSubSectionIndex(IndexContentValues, mRepeatedSubSectionID);

            ContentValues contentValues = new ContentValues();
            String selectedValue;

            for (Quest_ElementManager element : quest_elements) {
                switch (element.getElementType()) {
                    case "TextBox":
                        contentValues.put("element_values", ((EditText) element.getElementView()).getText().toString());
                        break;
                    case "TextArea":
                        contentValues.put("element_values", ((EditText) element.getElementView()).getText().toString());
                        break;
                    case "Checkbox":
                        // A checkbox always yields "1" or "0", so it is always written, even when
                        // unchecked.
                        selectedValue = ((CheckBox) element.getElementView()).isChecked() ? "1" : "0";
                        contentValues.put("element_values", selectedValue);
                        break;
                    case "CheckBoxList":
                        contentValues.put("element_values", ((CheckBoxList) element.getElementView()).getSelectedKeys());
                        break;
                    case "RadioButtonList":
                        RadioList radGroup = (RadioList)element.getElementView();
                        selectedValue = radGroup.getSelectedRadioKey();
                        // With nothing selected no value is put, so the stored value stays as it
                        // was.
                        if (selectedValue != null) {
                            contentValues.put("element_values", selectedValue);
                        }
                        break;
                    case "DropDownList":
                        Spinner spin = (Spinner) element.getElementView();
                        // The spinner's selected item is a cursor row; its item_key column is what
                        // gets stored.
                        Cursor cc = (Cursor) spin.getSelectedItem();
                        String ddKey = cc.getString(cc.getColumnIndex("item_key"));
                        contentValues.put("element_values",ddKey);
                        break;
                    case "Date":
                        TextView picker = (TextView) element.getElementView();
                        // An empty date or time field puts nothing, so an earlier stored value is
                        // not overwritten.
                        if (picker != null && picker.getText().length() > 0) {
                            contentValues.put("element_values", picker.getText().toString());
                        }
                        break;
                    case "Time":
                        TextView time = (TextView) element.getElementView();
                        if (time != null && time.getText().length() > 0) {
                            contentValues.put("element_values", time.getText().toString());
                        }
                        break;
                }
                // Only non-empty values reach the database; for example, a cleared text box is
                // skipped here, and its row keeps whatever the validator last stored.
                if (contentValues.size()>0){
                    String values = contentValues.getAsString("element_values");
                    if (values!=null&&values.length()>0){
                        // parent_type 2 is written together with the value, matching the value
                        // used when the row was inserted.
                        contentValues.put("parent_type", 2); // Parent_type
                        dbConnector.updateQuest_RepeatedSubSectionElement(contentValues,mRepeatedSubSectionID,element.getID());
                    }
                }
                // Cleared per element, so one element's value never reaches the next element's
                // row.
                contentValues.clear();
            }
        }

        /**
         * Title bar for the editable variant. The title takes all the width the remove button
         * leaves, and start ellipsizing keeps the end of the text, where the index is, visible.
         */
        private void setupToolBar() {
            LinearLayout titleBar = new LinearLayout(mContext);
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lllp.gravity = Gravity.TOP;

            lllp.setMargins(0, 0, 0, mThemePack.mElementMargin);
            titleBar.setLayoutParams(lllp);

            txtSectionTitle = new TextView(mContext);
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);
            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            // The initial text is the title, the index text and a trailing space; updateIndex
            // later drops the space.
            txtSectionTitle.setText(mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(mIndex) + " ");
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txtSectionTitle.setLayoutParams(lllp1);
            titleBar.addView(txtSectionTitle);

            // Read-only instances get no remove button and so cannot be removed.
            if (!mReadOnly){
                txtRemove = new TextView(mContext);
                txtRemove.setPadding(mThemePack.mElementPadding, 0, mThemePack.mElementPadding, 0);
                txtRemove.setBackgroundColor(mThemePack.mThemeColourDark);
                txtRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
                txtRemove.setGravity(Gravity.CENTER);
                txtRemove.setText("Remove\n(Hold)");
                txtRemove.setTypeface(mThemePack.mTypeFace);
                txtRemove.setTextColor(mThemePack.mTextColourLight);

                LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lllp2.setMargins(0, 0, mThemePack.mElementMargin, 0);
                txtRemove.setLayoutParams(lllp2);
                titleBar.addView(txtRemove);
                txtRemove.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The index is read at the moment of the press, so after renumbering the
                        // button removes the right entry.
                        subInterface.remove(mIndex);
                        return true;
                    }
                });
            }
            mSubSectionDetails.addView(titleBar);
        }

        /**
         * Same look as setupToolBar, but with no remove button and only the plain title followed
         * by " :".
         */
        private void addHeader(String title) {
            LinearLayout titleBar = new LinearLayout(mContext);
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lllp.setMargins(0, 0, 0, mThemePack.mElementMargin);
            lllp.gravity = Gravity.TOP;
            titleBar.setLayoutParams(lllp);

            txtSectionTitle = new TextView(mContext);
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);
            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            txtSectionTitle.setText(title + " :");
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txtSectionTitle.setLayoutParams(lllp1);
            titleBar.addView(txtSectionTitle);

            mSubSectionDetails.addView(titleBar);
        }

        public View getLayout() {
            return mSubSectionDetails;
        }
    }

    /**
     * Plays the theme's button press animation on the repeat button, then adds a new instance
     * right away without waiting for the animation to finish.
     */
    private Button.OnClickListener RepeatOnClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
            v.animate()
                    .scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                    .setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                    .start();

            // Passing the clicked view makes the new instance appear directly above this button.
            generateNewRepeaterSubSection(v);
        }
    };
    /**
     * Turns the picker's day, month and year into a Date. DatePicker and Calendar both count
     * months from zero, so the month passes through unchanged. Hour, minute and second keep their
     * current values because the calendar starts at the current time.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }
}
