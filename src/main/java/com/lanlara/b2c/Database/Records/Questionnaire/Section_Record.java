/*
 * A plain mutable record for one questionnaire section. It holds an integer ID, an integer state
 * and five strings. Callers build it with the empty constructor and fill it one field at a time
 * through the setters. Until a field is set, the ints read as 0 and the strings as null.
 */
package com.lanlara.b2c.Database.Records.Questionnaire;

public class Section_Record {

    private int mID;
    private int mSectionState;
    private String mClaimRef;
    private String mQuestID;
    private String mSection;
    private String mSectionInstructions;
    private String mSectionName;

    public Section_Record() {}

    //GETTER_METHODS

    public int getID(){ return mID; }

    /**
     * The state accessors are named getState/setState, but they read and write mSectionState.
     */
    public int getState(){ return mSectionState; }

    public String getClaimRef(){ return mClaimRef; }

    public String getQuestID(){ return mQuestID; }

    public String getSection(){ return mSection; }

    public String getSectionInstructions(){ return mSectionInstructions; }

    public String getSectionName(){ return mSectionName; }

    //SETTER_METHODS

    public void setID(int id){ mID = id; }

    public void setState(int state){ mSectionState = state; }

    public void setClaimRef(String claimRef){ mClaimRef = claimRef; }

    public void setQuestID(String questID){ mQuestID = questID; }

    public void setSection(String section){ mSection = section; }

    public void setSectionInstructions(String sectionInstructions){ mSectionInstructions = sectionInstructions; }

    public void setSectionName(String sectionName){ mSectionName = sectionName; }

}
