/*
 * Stand-in for the switch's SMS service, part of SwitchServer: the binary packets of the app's
 * SMSProvider, one a UDP datagram after the marker "#SMS". A request is type:2 | bodyLen:2 | TLVs
 * (type:2 | len:2 | value, big-endian, values as text); a reply is code:2 | TLVs. A send (0x0101) from
 * a user registered at the packet's address, to a number with an SMS rate in RatesApi that the balance
 * covers, is charged and carried: SUCCESS (0x0401) with the message id it keeps; else FAILED (0x0402)
 * with the cause (0x0457). A repeated send (same user, request id and destination) gets the same
 * answer and no second charge. Status queries (0x00FA), edits (0x00F8) and deletes (0x0101 with a
 * message id) act on the kept message of the user registered at the packet's address.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SwitchSms {
    static final String MARKER = "#SMS";
    static final int SUCCESS = 0x0401, FAILED = 0x0402, TEXT = 0x0403, REASON = 0x0457;
    static final int DESTINATION = 0x0102, CONTENT = 0x0103, USER = 0x0105, REQUEST_ID = 0x0107, MESSAGE_ID = 0x041A;
    static final int INSUFFICIENT_BALANCE = 0x0405, RATE_NOT_FOUND = 0x0406, PIN_INACTIVE = 0x0407;

    /** One carried SMS: who sent it (the account), where to, what and when. */
    public static class Sms {
        public final long id;
        public final String user;
        public final String to;
        public volatile String text;
        public final long time;

        public Sms(long id, String user, String to, String text, long time) {
            this.id = id;
            this.user = user;
            this.to = to;
            this.text = text;
            this.time = time;
        }
    }

    /** The carried SMS by message id. */
    public final Map<Long, Sms> carried = new ConcurrentHashMap<>();
    private final Map<String, byte[]> answered = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SwitchServer server;

    SwitchSms(SwitchServer server) {
        this.server = server;
    }

    /** Keeps an SMS as carried and returns it. */
    public Sms carry(String user, String to, String text, long time) {
        Sms sms = new Sms(ids.incrementAndGet(), user, to, text, time);
        carried.put(sms.id, sms);
        return sms;
    }

    /** The reply datagram (marker included, empty for none) to a datagram that starts with the marker; null for any other. */
    byte[] handle(byte[] data, int length, InetSocketAddress from) {
        int n = MARKER.length();
        if (length < n + 4 || !new String(data, 0, n, StandardCharsets.ISO_8859_1).equals(MARKER)) {
            return null;
        }
        int type = u16(data, n);
        Map<Integer, String> tlv = new HashMap<>();
        for (int i = n + 4; i + 4 <= Math.min(length, n + 4 + u16(data, n + 2)); i += 4 + u16(data, i + 2)) {
            tlv.put(u16(data, i), new String(data, i + 4, Math.min(u16(data, i + 2), length - i - 4), StandardCharsets.UTF_8));
        }
        String user = server.registrations.entrySet().stream().filter(e -> e.getValue().equals(from))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        Sms sms = tlv.containsKey(MESSAGE_ID) ? carried.get(parse(tlv.get(MESSAGE_ID))) : null;
        boolean own = sms != null && sms.user.equals(user);
        if (type == 0x0101 && tlv.containsKey(MESSAGE_ID)) {
            if (own) {
                carried.remove(sms.id);
            }
            return reply(0x00FC, MESSAGE_ID, tlv.get(MESSAGE_ID), 0x012C, own ? "1" : "0");
        }
        if (type == 0x0101) {
            String key = tlv.get(USER) + "/" + tlv.get(REQUEST_ID) + "/" + tlv.get(DESTINATION);
            return answered.computeIfAbsent(key, k -> send(tlv, tlv.get(USER) != null && tlv.get(USER).equals(user)));
        }
        if (type == 0x00FA) {
            return reply(0x00FB, 0x041B, own ? "1" : "0", MESSAGE_ID, tlv.get(MESSAGE_ID));
        }
        if (type == 0x00F8) {
            if (own) {
                sms.text = tlv.getOrDefault(CONTENT, sms.text);
            }
            return reply(0x00F9, 0x012C, own ? "1" : "0", MESSAGE_ID, tlv.get(MESSAGE_ID));
        }
        return new byte[0];
    }

    private byte[] send(Map<Integer, String> tlv, boolean registered) {
        String to = tlv.getOrDefault(DESTINATION, "");
        Accounts.Account account = server.accounts.get(tlv.get(USER));
        BigDecimal rate = to.matches("\\+?\\d{6,15}") ? smsRate(to.replace("+", "")) : null;
        int cause = account == null || !registered ? PIN_INACTIVE : rate == null ? RATE_NOT_FOUND
                : !server.accounts.charge(account, rate) ? INSUFFICIENT_BALANCE : 0;
        if (cause != 0) {
            return reply(FAILED, DESTINATION, to, REQUEST_ID, tlv.get(REQUEST_ID), REASON, String.valueOf(cause), TEXT, "SMS not sent");
        }
        Sms sms = carry(account.user, to, tlv.getOrDefault(CONTENT, ""), System.currentTimeMillis());
        return reply(SUCCESS, DESTINATION, to, REQUEST_ID, tlv.get(REQUEST_ID), MESSAGE_ID, String.valueOf(sms.id), TEXT, "SMS sent");
    }

    /** The SMS rate of the longest destination code in RatesApi that starts the number, or null. */
    static BigDecimal smsRate(String number) {
        String best = null;
        BigDecimal rate = null;
        for (String[] rows : RatesApi.RATES.values()) {
            for (String row : rows) {
                String[] r = row.split(",");
                if (r[1].equals("SMS") && number.startsWith(r[0]) && (best == null || r[0].length() > best.length())) {
                    best = r[0];
                    rate = new BigDecimal(r[2]);
                }
            }
        }
        return rate;
    }

    /** code:2, then each (type, value) pair as a TLV, after the marker. */
    private static byte[] reply(int code, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(MARKER.getBytes(StandardCharsets.ISO_8859_1));
        out.write(code >> 8);
        out.write(code);
        for (int i = 0; i < fields.length; i += 2) {
            byte[] value = String.valueOf(fields[i + 1]).getBytes(StandardCharsets.UTF_8);
            int type = (Integer) fields[i];
            out.write(type >> 8);
            out.write(type);
            out.write(value.length >> 8);
            out.write(value.length);
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
