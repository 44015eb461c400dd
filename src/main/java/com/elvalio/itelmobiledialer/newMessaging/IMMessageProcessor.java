/*
 * Keeps instant messages, incoming and outgoing, in one list that is saved to app storage after
 * every change, and runs a background thread that sends each entry whose isSuccessful flag is
 * false. pushFromUI and pushGroupRelatedMessage queue new outgoing messages. PushFromRecvThread
 * parses a received packet, finds or builds the matching entry by call ID, updates it and reports
 * to the SIPProvider. Each push saves the list and interrupts the thread so it wakes and resends
 * what is still pending. Entries leave the list only when it fills and they are already marked
 * successful.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IMMessageProcessor extends Thread {

    /**
     * Outgoing text is cut into pieces of at most this many characters by splitMessage.
     */
    private final static int MAX_MSG_SIZE = 424 + 1;
    /**
     * A static soft cap on the queue, shared by all instances; it grows past 100 when the queue
     * holds more and is reset by eviction in pushInToMessageQueue.
     */
    private static int MESSAGE_QUEUE_SIZE = 100;
    private final static int STANDARD_MESSAGE_QUEUE_SIZE = 100;
    private SIPProvider iSipProvider;
    private MultiPartMessages mPM;
    private Context mContext;
    /**
     * Items may be added from callers of the push methods while run() walks the queue, so loops
     * here iterate over a copy.
     */
    private List<Message> messageQueue;//it is sync but u have to check sync in iteration
    /**
     * Kept equal to messageQueue.size() by hand: each remove decrements it and each add increments
     * it.
     */
    private int msgCount;
    /**
     * One counter shared by UI parts and group messages, so their sequence numbers never repeat
     * within one instance.
     */
    private int msgSequenceNumber;
    /**
     * Volatile so that the sender thread sees the stop request made by stopMessageProcessor from
     * another thread.
     */
    private volatile boolean running = false;
    /**
     * Static and atomic, so call IDs made in the same millisecond by any instance or thread still
     * differ.
     */
    private static final AtomicInteger callIdCount = new AtomicInteger();

    /**
     * Scratch buffer used only for the multi-part header in PushFromRecvThread.
     */
    private ByteArray temp = new ByteArray();

    /**
     * Shared scratch buffers for parsing received packets; PushFromRecvThread is synchronized
     * because every call resets and refills them.
     */
    ByteArray tempBuffer = new ByteArray(1400), tempBuffer2 = new ByteArray(2000);

    public IMMessageProcessor(Context context, SIPProvider iSipProvider) {
        mContext = context;
        mPM = new MultiPartMessages();
        this.iSipProvider = iSipProvider;
        // If loading fails, messageQueue stays null and the next step creates an empty list.
        LoadMessageQueueFromFile();
        if (messageQueue == null) {
            messageQueue = Collections.synchronizedList(new ArrayList<Message>());
        }

        msgCount = messageQueue.size();

        // Raises the static cap to the loaded size so the first push does not start evicting right
        // away.
        if (msgCount > MESSAGE_QUEUE_SIZE)
            MESSAGE_QUEUE_SIZE = msgCount;
    }

    /**
     * Replaces messageQueue with the list read from MSG_QUEUE.txt; a missing file or bad content
     * only prints the error and leaves the field as it was.
     */
    @SuppressWarnings("unchecked")
    public void LoadMessageQueueFromFile() {
        try (ObjectInputStream ois = new ObjectInputStream(mContext.openFileInput("MSG_QUEUE.txt"))) {
            messageQueue = (List<Message>) ois.readObject();
        } catch (IOException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites MSG_QUEUE.txt with the whole queue in Java serialization; any failure, such as an
     * entry that cannot be serialized, is only printed.
     */
    public void saveMessageQueueToFile() {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(mContext.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));

            oos.writeObject(messageQueue);
            oos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the text, queues every part for the sender thread, starts that thread if needed, then
     * tells the provider about the whole message once.
     */
    public void pushFromUI(String user, String message, long ts, boolean isGroup) {
        List<Message> MessagePackages = createNewMsgStuctForUiMsg(new String(user), new String(message), ts, isGroup);

        StringBuilder sb = new StringBuilder();

        for (Message msgPackage : MessagePackages) {
            pushInToMessageQueue(msgPackage);

            sb.append(msgPackage.msgContent);
        }

        startMessageProcessor();

        // The clone keeps the call ID, tags and headers of the first part, and its content becomes
        // all parts joined again. For example, three parts of 425, 425 and 150 characters join
        // back into the full 1000 characters.
        Message compressedPackage = (Message) MessagePackages.get(0).clone();
        compressedPackage.msgContent = sb.toString();

        iSipProvider.handleOutgoingMessage(compressedPackage, message);
    }

    /**
     * Queues one group control message with a new call ID and the next shared sequence number,
     * then starts the sender if it is not running.
     */
    public void pushGroupRelatedMessage(String user, String subj, String groupId,
                                        String members, Message.MessageStatus msgStatus, Message.MessageType msgType) {
        this.pushInToMessageQueue(createNewMsgStuctForGroupRelatedMessage(groupId, subj, user, members, msgType, msgStatus, ++msgSequenceNumber));
        startMessageProcessor();
    }

    /**
     * Extracts headers from a received packet, merges it with any queued entry that has the same
     * Call-ID, and acts on the message type. It returns the entry, or null when an ACK or 100
     * response does not match a message this side sent.
     */
    public synchronized Message PushFromRecvThread(ByteArray messageByteArray, String senderIP,
                                                   int senderPort, int receiverPort, Message.MessageType msgType, Message.MessageStatus msgStatus) {

        tempBuffer.reset();
        tempBuffer2.reset();
        messageByteArray.getStrValueUptoSlashR("Call-ID: ", tempBuffer, 150);

        String callID = tempBuffer.toString();
        tempBuffer.reset();
        tempBuffer2.reset();
        messageByteArray.getStrValueUptoSlashR("From:", tempBuffer, 500);
        // The tag is read from inside the From header value that was just extracted, not from the
        // whole packet.
        tempBuffer.getStrValueUptoSlashR("tag=", tempBuffer2, 74);

        String fromTag = tempBuffer2.toString();

        tempBuffer.reset();
        tempBuffer2.reset();

        messageByteArray.getStrValueUptoSlashR("To:", tempBuffer, 500);

        tempBuffer.getStrValueUptoSlashR("tag=", tempBuffer2, 74);
        // With no To tag in the packet, one is built as 555 followed by the results of two
        // add3RandomDigit calls.
        if (tempBuffer2.isEmpty()) {
            tempBuffer2.append("555");
            iSipProvider.add3RandomDigit(tempBuffer2);
            iSipProvider.add3RandomDigit(tempBuffer2);
        }

        String toTag = tempBuffer2.toString();

        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("branch=", tempBuffer, 99);

        String branch = tempBuffer.toString();

        long ts;

        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("Timestamp: ", tempBuffer, 150);
        // A missing or non-numeric Timestamp header falls back to the local current time.
        if (!tempBuffer.isEmpty()) {
            try {
                ts = Long.parseLong(tempBuffer.toString().trim());
            } catch (NumberFormatException ex) {
                ts = System.currentTimeMillis();
            }
        } else
            ts = System.currentTimeMillis();
        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("Content-Length: ", tempBuffer, 150);

        String tempStr = tempBuffer.toString();
        String MessageContent = "";

        Log.i("MobileDialer", "Content Length: " + tempStr);

        try {
            tempBuffer2.reset();
            tempBuffer2.copy(messageByteArray);

            // A missing or non-numeric Content-Length throws here and sends parsing to the catch
            // below, which takes the text after the blank line instead.
            int length = Integer.parseInt(tempStr.trim());

            // Example of the skip: if the header starts at offset 300 and its value is "12", the
            // buffer moves to 300 + 16 + 2 + 4 = 322, where 16 is the length of the header name
            // and 4 covers the two line breaks.
            if (length > 0) {
                // skip past the Content-Length header and the blank line to the body
                tempBuffer2.forward(tempBuffer2.iTelStrstr("Content-Length: ") + 16 + tempStr.length() + 4);

                // The body length is clamped to the bytes that getBytes reports after the skip, so
                // a header that claims more than was received reads only what is there.
                int available = tempBuffer2.getBytes().length;
                if (length > available)
                    length = available;

                tempBuffer.reset();

                tempBuffer.append(tempBuffer2, length);

                Log.i("MobileDialer", "Message Content: temp: " + tempBuffer2);

                try {
                    // The body is decoded as UTF-8 and falls back to the platform charset if that
                    // fails.
                    MessageContent = new String(tempBuffer.getBytes(), "UTF-8");
                } catch (Exception eeee) {
                    MessageContent = new String(tempBuffer.getBytes());
                }

                Log.i("MobileDialer", "Message Content: " + MessageContent);
            }
        } catch (Exception ex) {
            tempBuffer2.reset();
            messageByteArray.getStrValueUptoSlashR("\r\n\r\n", tempBuffer2, 1000);
            try {
                MessageContent = new String(tempBuffer2.getBytes(), "UTF-8");
            } catch (Exception eeee) {
                MessageContent = new String(tempBuffer2.getBytes());
            }

            Log.i("MobileDialer", "Message Content2: " + MessageContent);
        }

        tempBuffer.reset();
        tempBuffer2.reset();
        {
            // Keeps only the user part of the SIP URI, the text before "@"; for example "To:
            // <sip:1234@host>" yields "1234". From is parsed the same way below.
            messageByteArray.getStrValueUptoSlashR("To: <sip:", tempBuffer, 150);

            int index = tempBuffer.iTelStrstr("@");
            tempStr = tempBuffer2.append(tempBuffer, index).toString();
            tempStr = tempBuffer2.toString();
        }
        String To = tempStr;
        tempBuffer.reset();
        tempBuffer2.reset();
        {
            messageByteArray.getStrValueUptoSlashR("From: <sip:", tempBuffer, 150);

            int index = tempBuffer.iTelStrstr("@");
            tempBuffer2.append(tempBuffer, index).toString();

            tempStr = tempBuffer2.toString();
        }
        String From = tempStr;


        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("X-GroupID: ", tempBuffer, 150);

        String groupId = tempBuffer.toString();

        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("Subject: ", tempBuffer, 150);
        String subj = tempBuffer.toString();

        tempBuffer.reset();

        messageByteArray.getStrValueUptoSlashR("X-Members: ", tempBuffer, 1000);
        String members = tempBuffer.toString();

        // Checked against a copy of the queue: true when this Call-ID was seen before, which is
        // used to filter out repeated packets and unmatched responses.
        boolean messageExists = false;
        for (Message msg : new ArrayList<>(messageQueue)) {
            if (msg.callID.equals(callID))
                messageExists = true;
        }

        String rawMsg = messageByteArray.toString();
        // When the Call-ID is already queued, this returns that stored object, so every change
        // below updates the queued entry itself.
        Message newMsgPackage = createNewMsgStructForRecvThread(rawMsg, From, To, fromTag, toTag, branch, callID, MessageContent, ts, receiverPort, msgType, msgStatus, groupId, subj, members);

        switch (msgType) {
            case IM_RECEIVE:
                // Only a first arrival is passed to the provider; a repeat still goes back into
                // the queue below so another reply is sent.
                if (!messageExists) {
                    int seq_num = 0;
                    int head_msg_length = 0;
                    // The multi-part header value has the form "part/total", for example "2/3";
                    // any other shape leaves both numbers at 0.
                    if (messageByteArray.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
                        String[] str;
                        temp.reset();
                        new ByteArray(messageByteArray).getStrValueUptoSlashR("X-iTelMultiPartIM: ", temp, 1000);
                        str = temp.toString().split("/");
                        if (str.length == 2) {
                            seq_num = Integer.parseInt(str[0]);
                            head_msg_length = Integer.parseInt(str[1]);
                        }

                        // Parts are grouped in mPM by the packet timestamp, and the call ID and
                        // content are replaced by what mPM returns for that timestamp.
                        callID = mPM.getCallId(callID, ts);
                        mPM.put(ts, seq_num, MessageContent, callID);
                        MessageContent = mPM.getMessage(ts);
                        newMsgPackage.msgContent = MessageContent;
                        mPM.checkCompletion(ts, head_msg_length);
                    }
                    Log.i("halvor", "from bertil vai " + ts + " " + callID);
                    iSipProvider.incomingMessage(callID, newMsgPackage);
                }
                // Marked unsent so the run loop sends the reply for this message.
                newMsgPackage.isSuccessful = false;
                pushInToMessageQueue(newMsgPackage);
                Log.i("halvor", "halvor noob got message" + newMsgPackage.msgContent + " caller id " + newMsgPackage.callID);
                break;

            case IM_ACK_RECV:
                // The stored outgoing entry is marked done, which stops the run loop from
                // resending it.
                newMsgPackage.isSuccessful = true;
                if (messageExists) {
                    Log.i("halvor", "halvor noob got ack for " + newMsgPackage.msgContent + " caller id " + newMsgPackage.callID);
                } else {
                    return null;
                }
                break;
            case IM_100_TRYING:
                // Goes on only when the queued entry is still an IM_SEND; any other 100 response,
                // or one for an unknown call ID, returns null.
                if (!messageExists) {
                    return null;
                } else if (messageExists && newMsgPackage.msgType != Message.MessageType.IM_SEND) {
                    return null;
                } else {
                    if (newMsgPackage.msgType != Message.MessageType.IM_100_TRYING) {
                        iSipProvider.setMessageDeliveryStatue(newMsgPackage.callID,
                                (short) 100, newMsgPackage.getGroupId().length() != 0);
                    }

                    // Changing the type to IM_100_TRYING means a repeat of the same 100 response
                    // fails the IM_SEND test above and is dropped.
                    newMsgPackage.msgType = Message.MessageType.IM_100_TRYING;
                    newMsgPackage.isSuccessful = true;
                    Log.i("halvor", "halvor noob got " + msgType + " for " + newMsgPackage.msgContent + " caller id " + newMsgPackage.callID);
                }
                break;
            // Queued unsent; the run loop later sends for it, reports the change to the provider
            // and marks it successful.
            case IM_GROUP_UPDATE_RECV:
                newMsgPackage.isSuccessful = false;
                pushInToMessageQueue(newMsgPackage);
                messageByteArray.toString();
                break;
            case IM_GROUP_SUBSCRIBE_RECV:
                newMsgPackage.isSuccessful = false;
                pushInToMessageQueue(newMsgPackage);
                // A leave is reported every time; a create is reported only the first time its
                // call ID is seen, with "Group" as the name when none was given.
                if ((newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE)) {
                    iSipProvider.onGroupLeft(newMsgPackage);
                } else if (!messageExists) {
                    String GroupName = "";
                    if (newMsgPackage.getGroupName().length() == 0)
                        GroupName = "Group";
                    else
                        GroupName = newMsgPackage.getGroupName();
                    iSipProvider.onGroupCreated(newMsgPackage.getFromUser(), newMsgPackage.getCallID(),
                            newMsgPackage.getGroupId(), GroupName, newMsgPackage.getGroupMembers(), 0);
                }
                break;

            case IM_404_NOT_FOUND:
                // For the group statuses a 404 only marks the entry done, with no callback, so it
                // is not sent again.
                if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                    if (!newMsgPackage.isSuccessful) {
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                    if (!newMsgPackage.isSuccessful) {
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                    if (!newMsgPackage.isSuccessful) {
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                    if (!newMsgPackage.isSuccessful) {
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                    if (!newMsgPackage.isSuccessful) {
                        newMsgPackage.isSuccessful = true;
                    }
                } else {
                    // In this branch msgType is IM_404_NOT_FOUND, so the reported status is 404.
                    // The status is skipped when the entry is already IM_ACK_SEND, so a repeated
                    // response is not reported twice.
                    if (newMsgPackage.msgType != Message.MessageType.IM_ACK_SEND) {
                        iSipProvider.setMessageDeliveryStatue(newMsgPackage.callID,
                                ((msgType == Message.MessageType.IM_200_OK_RECV) ? (short) 200 : (short) 404),
                                newMsgPackage.getGroupId().length() != 0);
                    }
                    // The entry becomes an unsent ACK; the run loop sends it once and then marks
                    // it successful.
                    newMsgPackage.msgType = Message.MessageType.IM_ACK_SEND;
                    newMsgPackage.isSuccessful = false;
                    pushInToMessageQueue(newMsgPackage);
                    Log.i("halvor", "halvor noob got " + msgType + " for " + newMsgPackage.msgContent + " caller id " + newMsgPackage.callID);
                }
                break;
            case IM_200_OK_RECV:
                // Each group status fires its callback only while the entry is still unsent, so a
                // repeated 200 does not report the same change twice.
                if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                    if (!newMsgPackage.isSuccessful) {
                        iSipProvider.onGroupCreated(newMsgPackage.getFromUser(), newMsgPackage.getCallID(),
                                newMsgPackage.getGroupId(), newMsgPackage.getGroupName(),
                                newMsgPackage.getGroupMembers(), 1);
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                    if (!newMsgPackage.isSuccessful) {
                        iSipProvider.onGroupNameUpdated(newMsgPackage);
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                    if (!newMsgPackage.isSuccessful) {
                        iSipProvider.onGroupMembersAdded(newMsgPackage);
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                    if (!newMsgPackage.isSuccessful) {
                        iSipProvider.onGroupMembersRemoved(newMsgPackage);
                        newMsgPackage.isSuccessful = true;
                    }
                } else if (newMsgPackage.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                    tempBuffer.reset();
                    int creator = 0;
                    // The value in tempBuffer still starts with the 16-character header name,
                    // which forward(16) skips before comparing it with this user's name; a match
                    // sets creator to 1.
                    if (messageByteArray.getStrUptoSlashR("X-GroupCreator: ", tempBuffer, 150)) {
                        tempBuffer.forward(16);
                        if (tempBuffer.toString().equals(iSipProvider.getUserName()))
                            creator = 1;
                    }

                    iSipProvider.onGroupInfoUpdated(newMsgPackage.getCallID(), newMsgPackage.getGroupId(), subj, members, creator);
                    newMsgPackage.isSuccessful = true;
                } else {
                    // Reports 200 on the first OK for a plain message, then turns the entry into
                    // an ACK to be sent, in the same way as the 404 branch.
                    if (newMsgPackage.msgType != Message.MessageType.IM_ACK_SEND) {
                        iSipProvider.setMessageDeliveryStatue(newMsgPackage.callID,
                                ((msgType == Message.MessageType.IM_200_OK_RECV) ? (short) 200 : (short) 404),
                                newMsgPackage.getGroupId().length() != 0);
                    }
                    newMsgPackage.msgType = Message.MessageType.IM_ACK_SEND;
                    newMsgPackage.isSuccessful = false;
                    pushInToMessageQueue(newMsgPackage);
                    Log.i("halvor", "halvor noob got " + msgType + " for " + newMsgPackage.msgContent + " caller id " + newMsgPackage.callID);
                }
        }

        // Starts the sender thread if needed; the pushes above have already interrupted it so it
        // wakes up.
        startMessageProcessor();
        return newMsgPackage;
    }

    /**
     * Adds or replaces the entry with this call ID, trims already successful entries when the soft
     * cap is reached, saves the queue and wakes the sender thread.
     */
    private void pushInToMessageQueue(Message message) {

        int index = checkMsgExistsInMessageQueue(message.callID);

        if (index != -1) {
            messageQueue.remove(index);
            msgCount--;
        }

        // Example: with a cap of 100 and 100 entries, the first successful entry is removed (99
        // left, below 100, so the loop stops), the cap becomes 99, and the add brings both back to
        // 100. With no successful entry the cap becomes 100 and then grows to 101 after the add.
        if (msgCount >= MESSAGE_QUEUE_SIZE) {
            for (int i = 0; i < messageQueue.size(); i++) {
                if (messageQueue.get(i).isSuccessful == true) {
                    messageQueue.remove(i);
                    msgCount--;
                    if (msgCount < STANDARD_MESSAGE_QUEUE_SIZE)
                        break;
                }
            }
            MESSAGE_QUEUE_SIZE = msgCount;
        }

        msgCount++;
        messageQueue.add(message);

        // The cap follows the queue upward, so pending entries are never dropped to make room.
        if (msgCount > MESSAGE_QUEUE_SIZE)
            MESSAGE_QUEUE_SIZE = msgCount;

        saveMessageQueueToFile();
        // Interrupting wakes the run loop from its long or short sleep so the new entry is sent
        // without delay.
        this.interrupt();
        Log.i("halvor", "bal sal queue size " + MESSAGE_QUEUE_SIZE + " crnt size " + msgCount + " exists " + index);
    }

    /**
     * Like pushInToMessageQueue, but at the cap it removes at most one successful entry and always
     * adds the new one.
     */
    private void pushInToMessageQueue2(Message message) {

        int index = checkMsgExistsInMessageQueue(message.callID);

        if (index != -1) {
            messageQueue.remove(index);
            msgCount--;
        }

        if (msgCount >= MESSAGE_QUEUE_SIZE) {
            for (int i = 0; i < messageQueue.size(); i++) {
                if (messageQueue.get(i).isSuccessful == true) {
                    messageQueue.remove(i);
                    msgCount--;
                    break;
                }
            }
            msgCount++;
            MESSAGE_QUEUE_SIZE = msgCount;
            messageQueue.add(message);

        } else {
            msgCount++;
            messageQueue.add(message);
        }
        saveMessageQueueToFile();
        this.interrupt();
        Log.i("halvor", "bal sal queue size " + MESSAGE_QUEUE_SIZE + " crnt size " + msgCount + " exists " + index);
    }

    /**
     * Builds one IM_SEND entry per piece. Each piece gets its own call ID, from tag, branch and
     * sequence number, and all pieces share one timestamp and to tag.
     */
    private List<Message> createNewMsgStuctForUiMsg(String user, String message, long ts, boolean isGroup) {
        List<String> MessagePackages = splitMessage(message);
        List<Message> msgPackageList = new ArrayList<>();
        String userName = iSipProvider.getUserName();
        // The ts argument is replaced here, so every part carries the time of this call.
        ts = System.currentTimeMillis();

        for (String msgPack : MessagePackages) {
            Message MsgPackage = new Message();

            MsgPackage.setCallID(generateCallID(userName));
            MsgPackage.setFromUser(userName);

            ByteArray fromtag = new ByteArray();
            fromtag.append("111");
            iSipProvider.add3RandomDigit(fromtag);

            MsgPackage.setFromTag(fromtag.toString());
            MsgPackage.setMsgContent(msgPack);
            MsgPackage.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            MsgPackage.setMsgType(Message.MessageType.IM_SEND);
            MsgPackage.setSequenceNumber(++msgSequenceNumber);
            MsgPackage.setTimeStamp(ts);
            MsgPackage.setToTag(iSipProvider.getToTag());
            MsgPackage.setUser(user);
            if (isGroup)
                MsgPackage.setGroupId(user);

            ByteArray branch = new ByteArray();

            branch.append("z9hG4bK21584");
            iSipProvider.add3RandomDigit(branch);

            MsgPackage.setBranch(branch.toString());

            // Parts are numbered from 1, for example "2/3" for the second of three pieces; a
            // single piece is not marked multi-part.
            if (MessagePackages.size() > 1) {
                MsgPackage.multiPart = true;
                int pos = msgPackageList.size() + 1;
                MsgPackage.multiPartNumber = pos + "/" + MessagePackages.size();
            }

            msgPackageList.add(MsgPackage);
        }

        return msgPackageList;
    }

    /**
     * Builds one group control entry. A null type or status leaves the default the Message object
     * already has.
     */
    private Message createNewMsgStuctForGroupRelatedMessage(String groupId, String groupSubject, String user, String members,
                                                            Message.MessageType msgType, Message.MessageStatus msgStatus, int sequenceNumber) {
        Message msgPack = new Message();

        String userName = iSipProvider.getUserName();

        msgPack.setCallID(generateCallID(userName));
        msgPack.setFromUser(userName);

        ByteArray tempStr = new ByteArray();
        tempStr.append("111");
        iSipProvider.add3RandomDigit(tempStr);

        msgPack.setFromTag(tempStr.toString());
        if (msgStatus != null)
            msgPack.setMsgStatus(msgStatus);
        if (msgType != null)
            msgPack.setMsgType(msgType);
        msgPack.setSequenceNumber(sequenceNumber);
        msgPack.setTimeStamp(System.currentTimeMillis());
        msgPack.setToTag(iSipProvider.getToTag());
        msgPack.setUser(user);
        msgPack.setGroupId(groupId);
        msgPack.setGroupName(groupSubject);
        msgPack.setGroupMembers(members);

        tempStr = new ByteArray();

        tempStr.append("z9hG4bK21584");
        iSipProvider.add3RandomDigit(tempStr);

        msgPack.setBranch(tempStr.toString());


        return msgPack;
    }

    /**
     * Cuts the string into consecutive slices of MAX_MSG_SIZE characters, the last one shorter. An
     * empty string gives an empty list, so pushFromUI would then fail on get(0).
     */
    private static List<String> splitMessage(String message) {
        int messageLength = message.length();
        // Ceiling division sizes the list: 1000 characters give (1000 + 424) / 425 = 3 slices of
        // 425, 425 and 150.
        List<String> result = new ArrayList<>((messageLength + MAX_MSG_SIZE - 1)
                / MAX_MSG_SIZE);

        for (int start = 0; start < messageLength; ) {
            int end = Math.min(messageLength, start + MAX_MSG_SIZE);
            result.add(message.substring(start, end));
            start = end;
        }

        return result;
    }

    /**
     * Returns the queued entry with this call ID if there is one, only filling in a non-empty
     * group ID. Otherwise it builds a new entry from the parsed headers.
     */
    private Message createNewMsgStructForRecvThread(String rawMessage, String From, String To, String fromTag, String toTag, String branch,
                                                    String callID, String msgContent, long ts, int port, Message.MessageType msgType,
                                                    Message.MessageStatus msgStatus, String groupId, String groupSubject, String groupMembers) {
        Message msgPackage = null;

        for (Message m : new ArrayList<>(messageQueue)) {
            if (m.callID.equals(callID)) {
                msgPackage = m;
                if (groupId.length() != 0)
                    msgPackage.setGroupId(groupId);
                return msgPackage;
            }
        }

        msgPackage = new Message();

        msgPackage.setCallID(callID);
        msgPackage.setFromUser(From);
        msgPackage.setFromTag(fromTag);
        msgPackage.setMsgContent(msgContent);
        // The receiver port is stored in the sequence number field of received entries.
        msgPackage.setSequenceNumber(port);
        msgPackage.setTimeStamp(ts);
        msgPackage.setToTag(toTag);
        msgPackage.setMsgType(msgType);
        msgPackage.setBranch(branch);
        msgPackage.setUser(To);// setting UserName of Message Handler
        if (groupId.length() != 0)
            msgPackage.setGroupId(groupId);
        if (groupSubject.length() != 0)
            msgPackage.setGroupName(groupSubject);
        msgPackage.setGroupMembers(groupMembers);

        if (msgStatus != null)
            msgPackage.setMsgStatus(msgStatus);
        return msgPackage;
    }

    /**
     * Linear search by call ID; returns the list index or -1.
     */
    private int checkMsgExistsInMessageQueue(String callID) {
        for (int i = 0; i < messageQueue.size(); i++) {
            if (messageQueue.get(i).callID.equals(callID))
                return i;
        }
        return -1;
    }

    /**
     * Builds an ID of the form millis.count.user, for example "1000.7.user".
     */
    public static String generateCallID(String userName) {
        String callId = "";

        // the count keeps apart the ids made in one millisecond (the parts of a long message)
        callId += Long.toString(System.currentTimeMillis()) + "." + callIdCount.incrementAndGet() + ".";
        callId += userName;
        return callId;
    }

    /**
     * Request lines are checked first, then responses by status code only when the text mentions
     * MESSAGE. Anything else is INVALID.
     */
    private Message.MessageType getReceivedMessageType(String firstLine, String message, int code) {
        if (firstLine.startsWith("MESSAGE")) {
            return Message.MessageType.IM_RECEIVE;
        } else if (firstLine.startsWith("ACK")) {
            return Message.MessageType.IM_ACK_RECV;
        } else if (code == 100 && message.contains("MESSAGE")) {
            return Message.MessageType.IM_100_TRYING;
        } else if (code == 200 && message.contains("MESSAGE")) {
            return Message.MessageType.IM_200_OK_RECV;
        } else if (code == 404 && message.contains("MESSAGE")) {
            return Message.MessageType.IM_404_NOT_FOUND;
        }

        return Message.MessageType.INVALID;
    }

    /**
     * Sends every unsent entry in a pass, repeating every 160 ms while anything was pending and
     * sleeping until interrupted when nothing was.
     */
    @Override
    public void run() {

        running = true;
        while (running) {

            // A copy, so pushes from other threads during a pass do not disturb the iteration; new
            // entries are picked up in the next pass.
            List<Message> tempMessageQueue = new ArrayList<>(messageQueue);

            boolean nothingProcessed = true;
            Log.i("halvor", "halvor pro p");

            // Walks from the newest entry to the oldest.
            for (int i = tempMessageQueue.size() - 1; i >= 0; i--) {

                // While the provider's publishFlag is false, each entry waits one second before it
                // is handled.
                if (!SIPProvider.publishFlag) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Message message = tempMessageQueue.get(i);

                // Entries whose type does not set isSuccessful below, such as IM_SEND and
                // IM_RECEIVE, are sent again on every pass until a response handled in
                // PushFromRecvThread marks them done.
                if (!message.isSuccessful) {
                    Log.i("halvor", "halvor pro processesing " + message.msgType + " for " + message.msgContent + " caller id " + message.callID);
                    iSipProvider.prepareAndSendMessage(message);
                    switch (message.msgType) {
                        case IM_RECEIVE:
                            // Received messages get a second prepareAndSendMessage call in the
                            // same pass.
                            iSipProvider.prepareAndSendMessage(message);
                            Log.i("halvor", "halvor noob sending ok for " + message.msgContent + " caller id " + message.callID);
                            break;
                        case IM_GROUP_SUBSCRIBE_RECV:
                            Log.i("halvor", "halvor noob sending ok for " + message.msgContent + " caller id " + message.callID);
                            message.isSuccessful = true;
                            break;
                        case IM_GROUP_UPDATE_RECV:
                            iSipProvider.prepareAndSendMessage(message);
                            if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE && !message.isSuccessful) {
                                iSipProvider.onGroupNameUpdated(message);
                            }
                            if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD && !message.isSuccessful) {
                                iSipProvider.onGroupMembersAdded(message);
                            } else if ((message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE && !message.isSuccessful)) {
                                iSipProvider.onGroupMembersRemoved(message);
                                Log.i("halvor", "halvor noob was here " + message.callID);
                            }
                            Log.i("halvor", "halvor noob sending ack for " + message.msgContent + " caller id " + message.callID);
                            // Group updates are reported and sent in one pass and then not
                            // repeated.
                            message.isSuccessful = true;
                            break;
                        case IM_SEND:
                            Log.i("halvor", "halvor noob sending " + message.getMsgContent() + " caller id " + message.callID);
                            break;
                        case IM_ACK_SEND:
                            Log.i("halvor", "halvor noob sending ack for " + message.msgContent + " caller id " + message.callID);
                            message.isSuccessful = true;
                            break;
                        case IM_GROUP_SEND:
                            Log.i("halvor", "halvor noob sending " + message.getMsgContent() + " caller id " + message.callID);
                            break;
                        case IM_GROUP_ACK_SEND:
                            Log.i("halvor", "halvor noob sending ack for " + message.msgContent + " caller id " + message.callID);
                            break;
                        default:
                            break;
                    }
                    nothingProcessed = false;
                }
            }

            try {
                // An interrupt from a push or from stopMessageProcessor ends either sleep early;
                // the exception is caught so the loop checks running again.
                if (nothingProcessed && running)
                    Thread.sleep(Integer.MAX_VALUE);
                else
                    Thread.sleep(160);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts the thread only once; a Thread cannot be restarted, so after stopMessageProcessor has
     * ended it this method does not start it again.
     */
    public synchronized void startMessageProcessor() {
        if (!running && !this.isAlive()) {
            running = true;
            this.start();
            Log.i("halvor", "halvor here startMessageProcessor");
        }
    }

    /**
     * Clears running, wakes the thread, waits for it to end and then saves the queue one last
     * time.
     */
    public synchronized void stopMessageProcessor() {
        if (running) {
            running = false;
            this.interrupt();// wake-up the thread, it will finish as running is false
            try {
                this.join();// wait for complete the thread
            } catch (InterruptedException ignored) {
            }
            saveMessageQueueToFile();
            Log.i("halvor", "halvor here stopMessageProcessor");
        }
    }
}
