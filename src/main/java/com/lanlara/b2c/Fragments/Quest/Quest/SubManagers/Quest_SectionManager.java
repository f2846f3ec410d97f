/*
 * Loads one questionnaire section and its element rows for a claim reference from the database,
 * builds a vertical layout holding a view for each element, and keeps the stored element values,
 * element statuses and section status in step as the user edits. setupSectionElements must run
 * first, because it fills the fields, the element list and the layout that every later call relies
 * on. Required elements, and every SubSection, get a validator whose callbacks write an element
 * status of 1 or 2, show or hide the element's validation label, then re-query the section's
 * required elements to set section_status and report it through SectionCallBack.
 * saveSectionDetails reads the current widget state back into element_values, and playSequence
 * marks the section's avatar stage as played, at most once per load.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Quest_SectionManager {

    /**
     * Claim reference passed to every section, element and subsection query, so all reads and
     * writes stay scoped to one claim.
     */
    public String mClaimRef;
    private String mSectionStringID, mAvatarMP3Filename, mAvatarSequenceFilename;
    private Context mContext;
    private float mScale;
    private ThemePack mThemePack;
    private LinearLayout mDetailsView;
    private int mSectionID;
    /**
     * mReadOnly makes playSequence return false without any write; bPlaySectionSequence is true
     * only when the loaded section row had avatar_stage 0.
     */
    private boolean mReadOnly, bPlaySectionSequence ;
    /**
     * Holds the elements in cursor order; the layout's children follow this order, and both
     * validator callbacks find an element here by matching its ID.
     */
    private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<Quest_ElementManager>();
    /**
     * Set to -1 by setupSectionElements and not changed anywhere else in this class.
     */
    public int mAvatarSequenceID ;
    private SectionCallBack mSectionCallBack ;

    public int getSectionID()
    {
        return mSectionID ;
    }

    /**
     * Must run before getLayout, playSequence, saveSectionDetails or any validator callback, since
     * they all use the context, section IDs and element list stored here. The connector is opened
     * and closed here, then handed to generateSectionViews, which reopens it for each element
     * view.
     */
    public void setupSectionElements(Context context,
                                     boolean bReadOnly,
                                     String stringID,
                                     Db_Connector dbConnector,
                                     ThemePack themePack,
                                     SectionCallBack sectionCallBack,
                                     String claimRef) {

        mClaimRef = claimRef ;
        mReadOnly = bReadOnly ;
        mSectionStringID = stringID ;
        bPlaySectionSequence = false ;
        mContext = context;
        mThemePack = themePack;
        // Reads mScale from the theme pack, so themePack must not be null.
        mScale = mThemePack.mScale ;
        mAvatarSequenceID = -1 ;
        mSectionCallBack = sectionCallBack ;

        // Setup the Section & Record Fields
        dbConnector.open();
        // If the cursor returns no row, the avatar fields and mSectionID keep their previous
        // values, no elements are loaded, and an empty layout is still built.
        Cursor sections = dbConnector.getQuest_Section(stringID, mClaimRef) ;
        if(sections.moveToFirst())
        {
            mAvatarMP3Filename = sections.getString(sections.getColumnIndex("avatar_mp_fn")) ;
            mAvatarSequenceFilename = sections.getString(sections.getColumnIndex("avatar_seq_fn")) ;
            mSectionID = sections.getInt(sections.getColumnIndex("_id")) ;
            // A stage of 0 means the section's avatar sequence has not yet played; playSequence
            // writes 1 so a later load skips it.
            if (sections.getInt(sections.getColumnIndex("avatar_stage")) == 0)
            {
                bPlaySectionSequence = true ;
            }

            // Load the section elements in
            Cursor elements = dbConnector.getQuest_ElementsForSection(stringID, mClaimRef ) ;
            if (elements.moveToFirst())
            {
                do
                {
                    // Each element row becomes one manager, and its columns are read by name into
                    // the matching setters.
                    Quest_ElementManager newRecord = new Quest_ElementManager() ;
                    newRecord.setID(elements.getInt(elements.getColumnIndex("_id"))) ;
                    newRecord.setQuestID(elements.getString(elements.getColumnIndex("element_quest_id")));
                    newRecord.setClaimRef(elements.getString(elements.getColumnIndex("claim_ref")));
                    newRecord.setDefaultValue(elements.getString(elements.getColumnIndex("element_default_value"))) ;
                    newRecord.setElement(elements.getString(elements.getColumnIndex("element"))) ;
                    newRecord.setElementType(elements.getString(elements.getColumnIndex("element_type"))) ;
                    newRecord.setGroupList(elements.getString(elements.getColumnIndex("element_list_group"))) ;
                    newRecord.setInstructions(elements.getString(elements.getColumnIndex("element_instructions"))) ;
                    newRecord.setIsRequired(elements.getString(elements.getColumnIndex("element_is_required"))) ;
                    newRecord.setMediaOptions(elements.getString(elements.getColumnIndex("element_media_options"))) ;
                    newRecord.setFormatType(elements.getString(elements.getColumnIndex("element_format_type"))) ;
                    newRecord.setRepeatable(elements.getString(elements.getColumnIndex("element_repeatable"))) ;
                    newRecord.setSectionID(elements.getString(elements.getColumnIndex("element_section"))) ;
                    newRecord.setTitle(elements.getString(elements.getColumnIndex("element_title"))) ;
                    newRecord.setValues(elements.getString(elements.getColumnIndex("element_values"))) ;
                    newRecord.setStatus(elements.getInt(elements.getColumnIndex("element_status"))) ;

                    // The list is not cleared before loading, so a second setup on the same
                    // instance appends the same rows again.
                    quest_elements.add(newRecord);

                }while (elements.moveToNext());
            }
            // Both cursors are closed before the connection they came from is closed.
            elements.close();
        }
        sections.close();
        dbConnector.close();

        // The layout is created after the data is loaded so that generateSectionViews can fill it
        // straight away.
        mDetailsView = new LinearLayout(context);
        mDetailsView.setPadding(0, themePack.mElementMargin, 0, 0) ;
        mDetailsView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mDetailsView.setOrientation(LinearLayout.VERTICAL);

        generateSectionViews(mDetailsView, dbConnector, bReadOnly) ;
    }

    // Check to see if need to play Sequence
    public boolean playSequence() {

        if (!mReadOnly && bPlaySectionSequence) {
            // Mark the section avatar stage as played
            Db_Connector dbCon = new Db_Connector(mContext);
            dbCon.open();
            ContentValues cv = new ContentValues();
            cv.put("avatar_stage", 1);
            dbCon.updateQuest_Section(cv, mSectionID);
            dbCon.close();

            // Section Avatar will display
            bPlaySectionSequence = false;
            return true ;
        }

        return false ;
    }

    /**
     * Rebuilds the layout from quest_elements, installing validators on required elements before
     * each element's view is created. dbCon is opened only around each generateElementView call.
     */
    private void generateSectionViews(LinearLayout detailsView, Db_Connector dbCon, boolean readOnly) {

        // Clears existing children first, so a rebuild does not stack a second set of element
        // views.
        detailsView.removeAllViews();

        detailsView.setBackgroundColor(mThemePack.mBackgroundWhite);

        for (Quest_ElementManager element:quest_elements) {

            // getIsRequired may be null or empty, and both cases count as not required in the
            // check below.
            String isRequired = element.getIsRequired() ;

            // Every SubSection gets a validator whatever its stored flag, and the integer
            // callback's SUBSECTION branch re-checks the real flag.
            if (element.getElementType().equals("SubSection") )
            {
                isRequired = "true";
            }

            // The match is case-sensitive, so only the exact text "true" counts as required.
            if  (isRequired != null && isRequired.length() > 0 && isRequired.equals("true") )
            {
                // Each required element gets its own validator instance, but both methods look up
                // the element by the ID they are passed, so the ID decides which element is
                // updated.
                element.mValidator = new Quest_ViewGenerator.Element_Validator() {

                    @Override
                    public void elementValueChanged(int ID, String value)
                    {
                        // This loop variable shadows the outer element. If no element has the
                        // given ID, nothing is written and no connection is opened.
                        for( Quest_ElementManager element: quest_elements)
                        {
                            if (element.getID() == ID)
                            {
                                // A fresh connector is opened for each callback and closed just
                                // before the return below.
                                Db_Connector dbConnector = new Db_Connector(mContext) ;
                                dbConnector.open();

                                ContentValues cv = new ContentValues();

                                switch (element.getElementType().toUpperCase()) {
                                    // A non-empty value is stored with status 2 and the label
                                    // hidden (alpha 0); null or empty stores "" with status 1 and
                                    // the label shown. For example, "abc" gives status 2, and ""
                                    // gives status 1.
                                    case "TEXTBOX":

                                        if (value != null && value.length() > 0 ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // Same rule as TEXTBOX: any non-empty text sets status 2.
                                    case "TEXTAREA":

                                        if (value != null && value.length() > 0 ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // Only "1" counts as checked. For example, "0" stores "" with
                                    // status 1 and shows the label.
                                    case "CHECKBOX":

                                        if (value != null && value.length() > 0 && value.equals("1") ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // "0" counts as no selection. For example, "3" is stored with
                                    // status 2, while "0" stores "" with status 1.
                                    case "DROPDOWNLIST":

                                        if (value != null && value.length() > 0 && !value.equals("0") ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // List types write nothing in this overload, leaving cv empty;
                                    // their status comes from the integer overload as a count.
                                    case "CHECKBOXLIST":
                                    {
                                        break;
                                    }

                                    case "RADIOBUTTONLIST":
                                    {
                                        break;
                                    }

                                    // Any non-empty date text sets status 2, and empty text sets
                                    // status 1.
                                    case "DATE":

                                        if (value != null && value.length() > 0 ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // Same rule as DATE, applied to the time text.
                                    case "TIME":

                                        if (value != null && value.length() > 0 ) {

                                            cv.put("element_values", value);
                                            cv.put("element_status", 2);
                                            element.getElementValidateLabelView().setAlpha(0);
                                        } else {
                                            cv.put("element_values", "");
                                            cv.put("element_status", 1);
                                            element.getElementValidateLabelView().setAlpha(1);
                                        }
                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        break;

                                    // Counts this element's media rows. At least one row stores
                                    // the count as element_values with status 2, for example 3
                                    // items gives 3; no rows store "" with status 1 if the
                                    // element's own flag is "true", otherwise status 2.
                                    case "MEDIA":
                                    {

                                        String isRequired = element.getIsRequired();

                                        Cursor mediaItems = dbConnector.getMediaForElement(element.getID());
                                        if (mediaItems.moveToFirst()) {
                                            if (mediaItems.getCount() >= 1)
                                            {
                                                cv.put("element_values", mediaItems.getCount());
                                                cv.put("element_status", 2);
                                            }
                                        }
                                        else
                                        {
                                            if (isRequired.equals("true"))
                                            {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 1);
                                            }
                                            else
                                            {
                                                cv.put("element_values", "");
                                                cv.put("element_status", 2);
                                            }
                                        }
                                        mediaItems.close();

                                        break ;
                                    }
                                }

                                // For MEDIA this is the only write of the collected values; for
                                // the other types that fill cv, it writes the same values that
                                // were already written inside the switch.
                                if (cv.size() > 0) {
                                    dbConnector.updateQuest_Element(cv, element.getID());
                                }

                                // Cleared so that section_status is the only key in the section
                                // update below.
                                cv.clear();

                                // Runs after the element update so the query sees the new status.
                                // Any row returned sets section_status 1 and none sets 2, and the
                                // same value is passed to the callback.
                                Cursor requiredElements = dbConnector.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef) ;
                                if (requiredElements.moveToFirst())
                                {
                                    cv.put("section_status", 1);
                                    dbConnector.updateQuest_Section(cv, mSectionID);

                                    // The callback fires on every value change, even when the
                                    // section status has not changed.
                                    mSectionCallBack.validationChanged(mSectionID, 1) ;

                                }
                                else
                                {
                                    cv.put("section_status", 2) ;
                                    dbConnector.updateQuest_Section(cv, mSectionID);

                                    mSectionCallBack.validationChanged(mSectionID, 2) ;
                                }

                                requiredElements.close();
                                dbConnector.close() ;

                                // Stops after the first element with a matching ID.
                                return ;
                            }
                        }
                    }

                    @Override
                    public void elementValueChanged(int ID, int value)
                    {
                        for( Quest_ElementManager element: quest_elements)
                        {
                            if (element.getID() == ID)
                            {
                                Db_Connector dbConnector = new Db_Connector(mContext) ;
                                dbConnector.open() ;

                                ContentValues cv = new ContentValues() ;

                                switch (element.getElementType().toUpperCase()) {

                                    case "CHECKBOXLIST":
                                    {

                                        // Any positive count sets status 2 and hides the label, 0
                                        // sets status 1 and shows it, and a negative value changes
                                        // nothing. The in-memory status is compared first, so the
                                        // database is written only when the status actually
                                        // changes.
                                        if (value > 0)
                                        {
                                            if (element.getStatus() != 2) {

                                                element.setStatus(2);
                                                cv.put("element_status", 2);
                                                element.getElementValidateLabelView().setAlpha(0);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }
                                        }
                                        else if (value == 0)
                                        {
                                            if (element.getStatus() != 1) {

                                                element.setStatus(1);
                                                cv.put("element_status", 1);
                                                element.getElementValidateLabelView().setAlpha(1);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }
                                        }

                                        break;
                                    }

                                    // Same rule as CHECKBOXLIST. For example, one selected radio
                                    // gives value 1 and status 2.
                                    case "RADIOBUTTONLIST":
                                    {
                                        if (value > 0)
                                        {
                                            if (element.getStatus() != 2) {

                                                element.setStatus(2);
                                                cv.put("element_status", 2);
                                                element.getElementValidateLabelView().setAlpha(0);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }
                                        }
                                        else if (value == 0)
                                        {
                                            if (element.getStatus() != 1) {

                                                element.setStatus(1);
                                                cv.put("element_status", 1);
                                                element.getElementValidateLabelView().setAlpha(1);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }
                                        }
                                        break;
                                    }

                                    // For a required subsection with no repeated rows, status 1 is
                                    // stored whatever value arrives; otherwise value is stored
                                    // directly as the status. For example, required with no
                                    // repeats and value 2 stores 1.
                                    case "SUBSECTION":
                                    {
                                        // Check Subsection is required first
                                        String isRequired = element.getIsRequired() ;
                                        if (isRequired != null && isRequired.length() > 0 && isRequired.equals("true"))
                                        {
                                            // Count Repeatable SubSections
                                            Cursor repeats = dbConnector.getQuest_RepeatedSubSections(element.getID(), mClaimRef) ;
                                            if (repeats.moveToFirst())
                                            {
                                                cv.put("element_status", value);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }
                                            else
                                            {
                                                cv.put("element_status", 1);
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                            }

                                            repeats.close() ;
                                        }
                                        else
                                        {
                                            cv.put("element_status", value);
                                            dbConnector.updateQuest_Element(cv, element.getID());
                                        }
                                        break ;
                                    }

                                    // Same count rule as the string overload, but empty media
                                    // stores 0 instead of "", and the update runs without checking
                                    // whether cv is empty.
                                    case "MEDIA":
                                    {

                                        String isRequired = element.getIsRequired();

                                        Cursor mediaItems = dbConnector.getMediaForElement(element.getID());
                                        if (mediaItems.moveToFirst()) {
                                            if (mediaItems.getCount() >= 1)
                                            {
                                                cv.put("element_values", mediaItems.getCount());
                                                cv.put("element_status", 2);

                                            }
                                        }
                                        else if (isRequired.equals("true"))
                                        {
                                            cv.put("element_values", 0);
                                            cv.put("element_status", 1);
                                        }
                                        else
                                        {
                                            cv.put("element_values", 0);
                                            cv.put("element_status", 2);
                                        }
                                        mediaItems.close();

                                        dbConnector.updateQuest_Element(cv, element.getID());

                                        // persist the section's element values, once every element's view is built
                                        if (mDetailsView.getChildCount() == quest_elements.size())
                                            saveSectionDetails() ;

                                        break ;
                                    }
                                }

                                // Cleared so the section update below carries only section_status.
                                cv.clear();

                                // Recomputes the section status in the same way as the string
                                // overload.
                                Cursor requiredElements = dbConnector.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef) ;
                                if (requiredElements.moveToFirst())
                                {
                                    cv.put("section_status", 1);
                                    dbConnector.updateQuest_Section(cv, mSectionID);

                                    mSectionCallBack.validationChanged(mSectionID, 1) ;

                                }
                                else
                                {
                                    cv.put("section_status", 2) ;
                                    dbConnector.updateQuest_Section(cv, mSectionID);

                                    mSectionCallBack.validationChanged(mSectionID, 2) ;
                                }

                                requiredElements.close() ;
                                dbConnector.close() ;

                                return ;
                            }
                        }
                    }
                } ;
            }

            // This type match is case-sensitive, unlike the upper-cased switch in the validators.
            // The validator assigned above is already set on the element when its view is built
            // here.
            if  (element.getElementType().equals("SubSection")  )
            {
                // A SubSection builds its own view, which is added in place of a generated element
                // view.
                element.setupAsSubSection(mContext, mThemePack, readOnly) ;

                detailsView.addView(element.getSubSectionView());
            }
            else
            {
                // The connector was closed at the end of loading, so it is reopened around each
                // generated view.
                dbCon.open();

                detailsView.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, dbCon, mClaimRef, readOnly));

                dbCon.close();
            }
        }
    }

    /**
     * Returns null until setupSectionElements has run.
     */
    public LinearLayout getLayout() {
        return mDetailsView ;
    }

    public void transitionIn() {

    }

    /**
     * Returns the avatar_seq_fn column of the section row, which is unset if no section row was
     * found.
     */
    public String getAvatarSequenceFilename() {
        return mAvatarSequenceFilename ;
    }

    // Notifies when a section's validation status changes
    public interface SectionCallBack {
        /**
         * Receives the section's row ID and the section status just written, which is 1 or 2 in
         * this class.
         */
        void validationChanged(int ID, int value);

    }

    /**
     * Writes each element's current widget state to element_values using one connection. Types are
     * matched by exact, case-sensitive strings, and types not listed write nothing. The casts rely
     * on getElementView returning the widget type that matches the element type.
     */
    public void saveSectionDetails() {
        Db_Connector dbConnector = new Db_Connector(mContext);
        dbConnector.open() ;

        ContentValues cv = new ContentValues();

        for( Quest_ElementManager element : quest_elements)
        {

            switch (element.getElementType())
            {

                case("SubSection"):
                {

                    // The subsection saves its own details through the same open connector, and
                    // the status text it returns is stored as this element's value.
                    String status = element.saveSubSectionDetails(dbConnector);
                    cv.put("element_values", status) ;

                    break ;
                }
                case ("TextBox"):
                    cv.put("element_values", ((EditText) element.getElementView()).getText().toString()) ;
                    break ;

                case ("TextArea"):
                    cv.put("element_values", ((EditText) element.getElementView()).getText().toString());
                    break ;

                case ("Checkbox"):
                    // A checked box is stored as "1" and an unchecked box as "0", the values the
                    // CHECKBOX validator rule tests.
                    cv.put("element_values", ((CheckBox) element.getElementView()).isChecked() ? "1" : "0") ;
                    break ;

                case("CheckBoxList"):
                    // Stores the selected keys as reported by the list widget.
                    cv.put("element_values", ((CheckBoxList) element.getElementView()).getSelectedKeys()) ;
                    break ;

                case ("RadioButtonList"):
                {
                    RadioList radGroup = (RadioList) element.getElementView() ;
                    String key = radGroup.getSelectedRadioKey() ;
                    // With no radio selected, nothing is written, so the earlier stored value
                    // stays.
                    if (key != null)
                    {
                        cv.put("element_values", key);
                    }
                    break ;
                }

                case ("DropDownList"):
                {
                    Spinner spin = (Spinner) element.getElementView() ;
                    // The spinner's items are cursor rows, and the selected row's item_key column
                    // is stored.
                    Cursor cc = (Cursor) spin.getSelectedItem() ;
                    String ddKey = cc.getString(cc.getColumnIndex("item_key")) ;

                    cv.put("element_values", ddKey);

                    break ;
                }

                case ("Date"):
                {
                    TextView picker = (TextView) element.getElementView() ;
                    // Empty date text writes nothing, so an earlier stored date stays in place.
                    if (picker != null && picker.getText().length() > 0)
                    {
                        cv.put("element_values", picker.getText().toString());
                    }
                    break ;
                }

                case ("Time"):
                {
                    TextView tt = (TextView) element.getElementView() ;
                    // Empty time text likewise leaves the stored value unchanged.
                    if (tt != null && tt.getText().length() > 0)
                    {
                        cv.put("element_values", tt.getText().toString());
                    }

                    break ;
                }

                // Uses the same count and status rule as the validator's string overload, and also
                // writes element_status.
                case ("Media"):
                {

                    String isRequired = element.getIsRequired();

                    Cursor mediaItems = dbConnector.getMediaForElement(element.getID());
                    if (mediaItems.moveToFirst()) {
                        if (mediaItems.getCount() >= 1)
                        {
                            cv.put("element_values", mediaItems.getCount());
                            cv.put("element_status", 2);
                        }
                    }
                    else
                    {
                        if (isRequired.equals("true"))
                        {
                            cv.put("element_values", "");
                            cv.put("element_status", 1);
                        }
                        else
                        {
                            cv.put("element_values", "");
                            cv.put("element_status", 2);
                        }
                    }
                    mediaItems.close();

                    break ;
                }
            }

            // Elements that collected nothing are skipped, and clearing cv keeps one element's
            // values from carrying into the next.
            if (cv.size() > 0)
            {
                dbConnector.updateQuest_Element(cv, element.getID()) ;
            }
            cv.clear();


        }

        dbConnector.close() ;
    }

    /**
     * Builds a Date from the picker's fields. Both DatePicker and Calendar count months from 0, so
     * the month passes through unchanged. Calendar.getInstance starts at the current time and
     * set(year, month, day) leaves the time of day alone, so the result keeps the current time.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker)
    {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

}
