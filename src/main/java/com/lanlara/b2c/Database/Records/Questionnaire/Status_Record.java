/*
 * A plain mutable record pairing a claim reference and questionnaire ID with a status description
 * and an integer ID. It is filled field by field through its setters, and unset strings stay null.
 */
package com.lanlara.b2c.Database.Records.Questionnaire;

public class Status_Record {

    private int mID;
    private String mClaimRef;
    private String mQuestID;
    private String mStatusDescription;

    public Status_Record() {}

    //GETTER_METHODS

    public int getID(){ return mID; }

    public String getClaimRef(){ return mClaimRef; }

    public String getQuestID(){ return mQuestID; }

    public String getStatusDescription(){ return mStatusDescription; }

    //SETTER_METHODS

    public void setID(int id){ mID = id; }

    public void setClaimRef(String claimRef){ mClaimRef = claimRef; }

    public void setQuestID(String questID){ mQuestID = questID; }

    public void setStatusDescription(String description){ mStatusDescription = description; }

}
