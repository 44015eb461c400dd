package com.elvalio.itelmobiledialer.newMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts a long message back together: its parts share one Timestamp and arrive in any order;
 * the text is the parts joined in their sequence order.
 */
public class MultiPartMessages {
    private final Map<Long, TreeMap<Integer, String>> parts = new HashMap<>();
    private final Map<Long, String> callIds = new HashMap<>();

    /** The call id that stands for the whole message: that of its first part to arrive. */
    public synchronized String getCallId(String callId, long ts) {
        String id = callIds.get(ts);
        if (id == null)
            callIds.put(ts, id = callId);
        return id;
    }

    public synchronized void put(long ts, int seq, String part, String callId) {
        callIds.putIfAbsent(ts, callId);
        TreeMap<Integer, String> p = parts.get(ts);
        if (p == null)
            parts.put(ts, p = new TreeMap<>());
        p.put(seq, part);
    }

    /** The parts received so far, joined. */
    public synchronized String getMessage(long ts) {
        StringBuilder sb = new StringBuilder();
        TreeMap<Integer, String> p = parts.get(ts);
        if (p != null)
            for (String part : p.values())
                sb.append(part);
        return sb.toString();
    }

    /** True when all total parts are in; the message is then forgotten. */
    public synchronized boolean checkCompletion(long ts, int total) {
        TreeMap<Integer, String> p = parts.get(ts);
        if (p == null || p.size() < total)
            return false;
        parts.remove(ts);
        callIds.remove(ts);
        return true;
    }
}
