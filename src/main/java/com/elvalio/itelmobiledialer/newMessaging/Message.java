package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One entry of IMMessageProcessor's queue: an instant message (or a part of one), a group
 * request, or a reply to one. It is written to MSG_QUEUE.txt, so it is Serializable.
 */
public class Message implements Serializable, Cloneable {

    /** The kind of queue entry. */
    public enum MessageType {
        INVALID,
        IM_SEND,                    // our MESSAGE, sent until the switch answers
        IM_RECEIVE,                 // a received MESSAGE, answered 200 OK until its ACK comes
        IM_100_TRYING,
        IM_200_OK_RECV,
        IM_404_NOT_FOUND,
        IM_ACK_RECV,
        IM_ACK_SEND,                // our ACK to a 200 OK, sent once
        IM_200_OK_SEND,
        IM_GROUP_SEND,              // our group request, sent until the switch answers
        IM_GROUP_SUBSCRIBE_RECV,    // a received group create or leave, answered 200 OK once
        IM_GROUP_ACK_SEND,
        IM_GROUP_UPDATE_RECV        // a received rename, add or remove: answered, then applied
    }

    /** What a message asks for; the group requests carry their name in the header X-GroupAction. */
    public enum MessageStatus {
        IM_SEND_TRYING(""),
        IM_GROUP_CREATE("create"),
        IM_GROUP_UPDATE_SUBJECT_CHANGE("subject"),
        IM_GROUP_UPDATE_ADD("add"),
        IM_GROUP_UPDATE_REMOVE("remove"),
        IM_GROUP_QUERY("query"),
        IM_GROUP_LEAVE("leave");

        public final String action;

        MessageStatus(String action) {
            this.action = action;
        }

        /** The status of a group action name, or null. */
        public static MessageStatus ofAction(String action) {
            for (MessageStatus s : values())
                if (!s.action.isEmpty() && s.action.equals(action))
                    return s;
            return null;
        }
    }

    public String msgContent = "";
    public String callID = "";
    public boolean isSuccessful;
    public MessageType msgType;
    public boolean multiPart;
    /** "i/n" of a multi-part message, sent as X-iTelMultiPartIM. */
    public String multiPartNumber;

    private String fromUser = "";
    private String fromTag = "";
    private String toTag = "";
    private String user = "";
    private String branch = "";
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";
    private MessageStatus msgStatus;
    private int sequenceNumber;
    private long timeStamp;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public void setCallID(String callID) { this.callID = text(callID); }
    public void setFromUser(String fromUser) { this.fromUser = text(fromUser); }
    public void setFromTag(String fromTag) { this.fromTag = text(fromTag); }
    public void setToTag(String toTag) { this.toTag = text(toTag); }
    public void setUser(String user) { this.user = text(user); }
    public void setBranch(String branch) { this.branch = text(branch); }
    public void setMsgContent(String msgContent) { this.msgContent = text(msgContent); }
    public void setMsgStatus(MessageStatus msgStatus) { this.msgStatus = msgStatus; }
    public void setMsgType(MessageType msgType) { this.msgType = msgType; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public void setGroupId(String groupId) { this.groupId = text(groupId); }
    public void setGroupName(String groupName) { this.groupName = text(groupName); }
    public void setGroupMembers(String groupMembers) { this.groupMembers = text(groupMembers); }

    public String getCallID() { return callID; }
    public String getFromUser() { return fromUser; }
    public String getFromTag() { return fromTag; }
    public String getToTag() { return toTag; }
    /** The other end: the receiver of what we send, or ourselves in what we received. */
    public String getUser() { return user; }
    public String getBranch() { return branch; }
    public String getMsgContent() { return msgContent; }
    public MessageStatus getMsgStatus() { return msgStatus; }
    public int getSequenceNumber() { return sequenceNumber; }
    public long getTimeStamp() { return timeStamp; }
    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    /** Group members separated by ';'. */
    public String getGroupMembers() { return groupMembers; }
}
