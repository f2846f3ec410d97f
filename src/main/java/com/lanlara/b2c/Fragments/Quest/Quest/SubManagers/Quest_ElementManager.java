package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.Context;
import android.view.View;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * Holds one question element's row fields as plain strings and, when the element is itself a
 * section, owns the sub-section manager that builds and saves it. mValidator is public and may
 * stay null; every use is guarded.
 */
public class Quest_ElementManager {
  private String mClaimRef;
  private String mQuestID;
  private int mID;
  private int mStatus;
  private int mRepeatedSectionID;
  private String mSectionID;
  private String mElement;
  private String mTitle;
  private String mInstructions;
  private String mElementType;
  private String mFormatType;
  private String mMediaOptions;
  private String mRepeatable;
  private String mIsRequired;
  private String mListGroup;
  private String mDefaultValue;
  private String mValues;
  public Quest_ViewGenerator.Element_Validator mValidator;

  private View mElementView;
  private Quest_ElementSubSectionManager mSubSectionManager = null;
  private View mElementValidateLabelView = null;

  public void setupAsSubSection(Context context, ThemePack themePack, boolean isReadOnly) {
    /* Save the sub-section class */
    mSubSectionManager = new Quest_ElementSubSectionManager();

    /* This element is another section rather than a control, so hand it to the sub-section manager */
    boolean isRepeatable = (mRepeatable != null && mRepeatable.toUpperCase().equals("TRUE"));
    // mElement is passed twice, once in the fourth argument slot and again in the eighth, so both
    // parameters of setupSubSection receive the same element id; swapping the order of these
    // arguments changes what the sub-section stores.
    mSubSectionManager.setupSubSection(
      context,
      isReadOnly,
      mDefaultValue,
      mElement,
      mClaimRef,
      mTitle,
      mID,
      mElement,
      themePack,
      isRepeatable,
        new Quest_ElementSubSectionManager.SectionCallBack() {
        // The repeatable flag read above is case-insensitive: "true", "TRUE" and "True" all count,
        // while null or any other text means not repeatable.
        @Override
        public void validationChanged(int ID, int state) {
          // The callback's own ID argument is ignored: the state is recorded against this element
          // and reported to the validator under mID, so every change inside the sub-section
          // surfaces as a change of this one element.
          mStatus = state;
          if (mValidator != null)
            mValidator.elementValueChanged(mID, state);
        }
      }
    );
  }

  /**
   * Only valid after setupAsSubSection; before it mSubSectionManager is null and the getLayout
   * call throws a NullPointerException.
   */
  public View getSubSectionView() {
    // Any non-zero status is pushed to the validator again each time the view is fetched, so a
    // failing sub-section stays flagged after the view is rebuilt; a status of 0 sends nothing.
    /* If the status is not 0 (ok), report it to the validator */
    if (mValidator != null && mStatus != 0)
      mValidator.elementValueChanged(mID, mStatus);

    /* Get the view and return it */
    return mSubSectionManager.getLayout();
  }

  /**
   * Also requires setupAsSubSection to have run first, for the same null sub-section manager
   * reason; the returned string comes straight from the sub-section.
   */
  public String saveSubSectionDetails(Db_Connector dbc) {
    /* Call the sub-section and save it */
    return mSubSectionManager.saveSectionDetails(dbc);
  }

  /* Quick return ID */
  public int getID() {
    return mID;
  }

  /* Quick return VALIDATION_STATUS */
  public int getStatus() {
    return mStatus;
  }

  /* Quick return CLAIM_REF */
  public String getClaimRef() {
    return mClaimRef;
  }

  /* Quick return QUEST_ID */
  public String getQuestID() {
    return mQuestID;
  }

  /* Quick return SECTION_ID */
  public String getSectionID() {
    return mSectionID;
  }

  /* Quick return REPEAT_ID */
  public int getRepeatedSectionID() {
    return mRepeatedSectionID;
  }

  /* Quick return ELEMENT_ID */
  public String getElement() {
    return mElement;
  }

  /* Quick return TITLE */
  public String getTitle() {
    return mTitle;
  }

  /* Quick return INSTRUCTIONS */
  public String getInstructions() {
    return mInstructions;
  }

  /* Quick return ELEMENT_TYPE */
  public String getElementType() {
    return mElementType;
  }

  /* Quick return FORMAT_TYPE */
  public String getFormatType() {
    return mFormatType;
  }

  /* Quick return MEDIA_OPTIONS */
  public String getMediaOptions() {
    return mMediaOptions;
  }

  /* Quick return REPEATABLE */
  public String getRepeatable() {
    return mRepeatable;
  }

  /* Quick return IS_REQUIRED */
  public String getIsRequired() {
    return mIsRequired;
  }

  /* Quick return LISTGROUP */
  public String getGroupList() {
    return mListGroup;
  }

  /* Quick return DEFAULTVALUE */
  public String getDefaultValue() {
    return mDefaultValue;
  }

  /* Quick return VALUES */
  public String getValues() {
    return mValues;
  }

  /* Quick set ID */
  public void setID(int id) {
    mID = id;
  }

  /* Quick set VALIDATION_STATUS */
  public void setStatus(int status) {
    mStatus = status;
  }

  /* Quick set CLAIM_REF */
  public void setClaimRef(String claimref) {
    mClaimRef = claimref;
  }

  /* Quick set QUEST_ID */
  public void setQuestID(String id) {
    mQuestID = id;
  }

  /* Quick set SECTION_ID */
  public void setSectionID(String sectID) {
    mSectionID = sectID;
  }

  /* Quick set REPEAT_ID */
  public void setRepeatedSectID(int repeatSectId) {
    mRepeatedSectionID = repeatSectId;
  }

  /* Quick set ELEMENT_ID */
  public void setElement(String id) {
    mElement = id;
  }

  /* Quick set TITLE */
  public void setTitle(String title) {
    mTitle = title;
  }

  /* Quick set INSTRUCTIONS */
  public void setInstructions(String instr) {
    mInstructions = instr;
  }

  /* Quick set ELEMENT_TYPE */
  public void setElementType(String type) {
    mElementType = type;
  }

  /* Quick set MEDIA_OPTIONS */
  public void setMediaOptions(String opts) {
    mMediaOptions = opts;
  }

  /* Quick set FORMAT_TYPE */
  public void setFormatType(String fmt) {
    mFormatType = fmt;
  }

  /* Quick set REPEATABLE */
  public void setRepeatable(String rep) {
    mRepeatable = rep;
  }

  /* Quick set IS_REQUIRED */

  public void setIsRequired(String req) {
    mIsRequired = req;
  }

  /* Quick set LISTGROUP */
  public void setGroupList(String grpList) {
    mListGroup = grpList;
  }

  /* Quick set DEFAULTVALUE */

  public void setDefaultValue(String defv) {
    mDefaultValue = defv;
  }

  /* Quick set VALUES */
  public void setValues(String vals) {
    mValues = vals;
  }

  /* Quick set the view for this element */
  public void setElementView(View v) {
    mElementView = v;
  }

  /* Quick return the set view for the element */
  public View getElementView() {
    return mElementView;
  }

  /* Quick sets the validation label view */
  public void setElementValidateLabelView(View v) {
    mElementValidateLabelView = v;
  }

  /* Quick returns the validation label view if any */
  public View getElementValidateLabelView() {
    return mElementValidateLabelView;
  }
}
