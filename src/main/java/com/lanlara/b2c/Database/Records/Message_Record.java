/*
 * A plain holder for one message's fields, set through its setters.
 */
package com.lanlara.b2c.Database.Records;

/** One table_messages row. */
public class Message_Record {

    private int mID;
    private String mMessageContent;
    private int mMessageType; // 1 sent, 0 received
    /**
     * The claim the message belongs to.
     */
    private String mClaimReference;

    public void setID(int id) { mID = id; }

    public String getMessageContent() { return mMessageContent; }
    public void setMessageContent(String messageContent) { mMessageContent = messageContent; }

    public int getMessageType() { return mMessageType; }
    public void setMessageType(int messageType) { mMessageType = messageType; }

    public void setClaimReference(String claimReference) { mClaimReference = claimReference; }
}
