/*
 * Stand-in for the operator's SIP switch: a registrar over UDP for the accounts in the shared store.
 * REGISTER is challenged with a digest nonce (RFC 2617, MD5), the response is checked against the
 * account's password; 200 OK carries the balance in "X-Balance", 403 answers a wrong password or an
 * unknown user. PUBLISH and the OPTIONS ping get 200. Registrations (user -> address) are kept.
 * Instant messages: a MESSAGE gets 100 Trying and goes to its receiver, or is kept until the receiver
 * registers; the receiver's 200 OK is acknowledged here and taken back to the sender (kept too while
 * the sender is away); an unknown receiver gets 404. A MESSAGE with X-GroupID goes to the group's
 * members (those named in X-Members, and those the switch knows from the group's earlier messages:
 * X-GroupAction create/add/remove/leave change them) and is answered 200 OK by the switch; the
 * members' 200 OK to a group's chat message is acknowledged, that to a group request is not. A PUBLISH
 * (status CRLF note) goes to every other registered user as a NOTIFY (Event: presence); a user who
 * registers gets the others' presence, one who unregisters is "closed" to the others.
 * Calls: INVITE is challenged the same way. To a registered user the switch relays the INVITE and
 * everything after it with the same Call-ID between the two; to any other number made of digits it
 * answers as a gateway (180, then 200 three seconds later) and at the BYE charges the caller's balance
 * per second from the rate table (RatesApi); anything else gets 404. Media: the gateway's 200 names its
 * media port, which echoes what the caller sends (see startMedia); two users, whose INVITE and 200 carry
 * their own media addresses, send their media to each other directly.
 * Datagrams of the app's binary SMS packets go to SwitchSms.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchServer {
    static final String REALM = "standin";

    public final Accounts accounts;
    /** Registered users and the address their REGISTER came from. */
    public final Map<String, InetSocketAddress> registrations = new ConcurrentHashMap<>();
    /** The SMS packets' side of the switch, with the SMS it carried. */
    public final SwitchSms sms = new SwitchSms(this);
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** What waits for a user who is away: messages and delivery replies. */
    private final Map<String, List<String>> stored = new ConcurrentHashMap<>();
    /** Call-ID of each relayed chat MESSAGE -> its sender while the delivery reply is due, then "". */
    private final Map<String, String> relayed = new ConcurrentHashMap<>();
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    /** Each user's last PUBLISH body. */
    private final Map<String, String> presence = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket socket;

    public SwitchServer(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Starts on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve, "SwitchServer");
        thread.setDaemon(true);
        thread.start();
        startMedia();
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
        media.close();
        try {
            mediaTcp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The gateway's media: one port, UDP and TCP alike, named in its SDP. A UDP packet goes back to where
    // it came from; a TCP connection (social bypass, pseudo-TLS) gets its bytes back as they come, so
    // either way the caller hears itself in the format it sent.
    private DatagramSocket media;
    private ServerSocket mediaTcp;

    private void startMedia() throws IOException {
        while (media == null) {
            mediaTcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            try {
                media = new DatagramSocket(new InetSocketAddress("127.0.0.1", mediaTcp.getLocalPort()));
            } catch (IOException e) {
                mediaTcp.close();
            }
        }
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        daemon(() -> {
            packet.setLength(2048);
            media.receive(packet);
            media.send(packet);
        }, media::isClosed);
        daemon(() -> {
            Socket connection = mediaTcp.accept();
            daemon(() -> connection.getInputStream().transferTo(connection.getOutputStream()), () -> true);
        }, mediaTcp::isClosed);
    }

    /** The reply with the gateway's SDP as its body. */
    private String withSdp(String reply) {
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + media.getLocalPort() + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n";
        return reply.replace("Content-Length: 0\r\n", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n") + sdp;
    }

    private interface Io {
        void run() throws IOException;
    }

    /** Runs io on a thread of its own again and again (on errors too) until done. */
    private static void daemon(Io io, BooleanSupplier done) {
        Thread t = new Thread(() -> {
            do {
                try {
                    io.run();
                } catch (IOException e) {
                    // a peer gone: the next one is served
                }
            } while (!done.getAsBoolean());
        }, "SwitchServer media");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] smsReply = sms.handle(packet.getData(), packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
                if (smsReply != null) {
                    if (smsReply.length > 0) {
                        socket.send(new DatagramPacket(smsReply, smsReply.length, packet.getSocketAddress()));
                    }
                    continue;
                }
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply = handle(message, (InetSocketAddress) packet.getSocketAddress());
                if (reply != null) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String handle(String message, InetSocketAddress from) throws IOException {
        String method = message.substring(0, message.indexOf(' '));
        Map<String, String> headers = new HashMap<>();
        for (String line : message.split("\r\n\r\n", 2)[0].split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if (method.equals("INVITE") || calls.containsKey(headers.getOrDefault("call-id", ""))) {
            return call(message, method, headers, from);
        }
        String im = instantMessage(method, message, headers, from);
        if (im != null) {
            return im.isEmpty() ? null : im;
        }
        if (method.equals("SIP/2.0")) {
            return null;
        }
        if (!method.equals("REGISTER")) {
            return reply(headers, "200 OK", "");
        }
        String refused = challenge(headers, "REGISTER");
        if (refused != null) {
            return refused;
        }
        Accounts.Account account = accounts.get(param(headers.get("authorization"), "username"));
        String expires = headers.getOrDefault("expires", "3600");
        if (expires.equals("0")) {
            registrations.remove(account.user);
        } else {
            registrations.put(account.user, from);
        }
        online(account.user, !expires.equals("0"));
        return reply(headers, "200 OK", "Expires: " + expires + "\r\nX-Balance: " + account.balance.toPlainString() + "\r\n");
    }

    /** Relays MESSAGE, its replies and presence; "" when handled without a reply, null when not an IM request. */
    private String instantMessage(String method, String message, Map<String, String> headers, InetSocketAddress from) throws IOException {
        String callId = headers.getOrDefault("call-id", "");
        String sender = user(headers.get("from"));
        if (method.equals("PUBLISH")) {
            String body = message.split("\r\n\r\n", 2)[1];
            presence.put(sender, body);
            for (String peer : registrations.keySet()) {
                if (!peer.equals(sender)) {
                    send(notify(sender, peer, body), registrations.get(peer));
                }
            }
            return reply(headers, "200 OK", "");
        }
        if (method.equals("ACK")) {
            return "";
        }
        if (method.equals("SIP/2.0") && headers.getOrDefault("cseq", "").endsWith(" MESSAGE")) {
            String to = relayed.get(callId);
            if (message.startsWith("SIP/2.0 200") && to != null) {
                send("ACK sip:" + user(headers.get("to")) + "@" + REALM + " SIP/2.0\r\nFrom: " + headers.get("from") + "\r\nTo: "
                        + headers.get("to") + "\r\nCall-ID: " + callId + "\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n", from);
                if (!to.isEmpty() && relayed.replace(callId, to, "")) {
                    deliver(to, message);
                }
            }
            return "";
        }
        if (!method.equals("MESSAGE")) {
            return null;
        }
        String group = headers.get("x-groupid");
        String receiver = user(headers.get("to"));
        if (group == null && accounts.get(receiver) == null) {
            return reply(headers, "404 Not Found", "");
        }
        String trying = reply(headers, "100 Trying", "");
        if (!seen.add(callId)) {
            return trying;
        }
        if (group == null) {
            relayed.put(callId, sender);
            deliver(receiver, message);
            return trying;
        }
        Set<String> members = groups.computeIfAbsent(group, g -> ConcurrentHashMap.newKeySet());
        List<String> named = Arrays.asList(headers.getOrDefault("x-members", "").split(";"));
        Set<String> to = new HashSet<>(members);
        to.addAll(named);
        String action = headers.getOrDefault("x-groupaction", "");
        if (action.isEmpty()) {
            relayed.put(callId, "");
        } else if (action.equals("create") || action.equals("add")) {
            members.addAll(named);
            members.add(sender);
        } else if (action.equals("remove")) {
            members.removeAll(named);
        } else if (action.equals("leave")) {
            members.remove(sender);
        }
        for (String member : to) {
            if (!member.isEmpty() && !member.equals(sender)) {
                deliver(member, message);
            }
        }
        send(trying, from);
        return reply(headers, "200 OK", "");
    }

    /** Sends to a registered user, or keeps it until they register. */
    private void deliver(String user, String message) throws IOException {
        InetSocketAddress to = registrations.get(user);
        if (to != null) {
            send(message, to);
        } else {
            stored.computeIfAbsent(user, u -> new ArrayList<>()).add(message);
        }
    }

    /** A user registered (what waits for them and the others' presence go to them) or unregistered. */
    private void online(String user, boolean on) throws IOException {
        if (!on) {
            presence.remove(user);
            for (String peer : registrations.keySet()) {
                send(notify(user, peer, "closed\r\n"), registrations.get(peer));
            }
            return;
        }
        List<String> waiting = stored.remove(user);
        for (String message : waiting == null ? new ArrayList<String>() : waiting) {
            deliver(user, message);
        }
        for (Map.Entry<String, String> p : presence.entrySet()) {
            if (!p.getKey().equals(user)) {
                send(notify(p.getKey(), user, p.getValue()), registrations.get(user));
            }
        }
    }

    private String notify(String from, String to, String body) {
        return "NOTIFY sip:" + to + "@" + REALM + " SIP/2.0\r\nFrom: <sip:" + from + "@" + REALM + ">\r\nTo: <sip:" + to + "@" + REALM
                + ">\r\nCall-ID: " + new BigInteger(64, random).toString(16) + "\r\nCSeq: 1 NOTIFY\r\nEvent: presence\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String user(String header) {
        Matcher m = Pattern.compile("sip:([^@>;]*)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : "";
    }

    /** A call through the switch: callee null means the switch answers it as a gateway. */
    private static class Call {
        InetSocketAddress caller, callee;
        Accounts.Account account;
        Map<String, String> invite;
        ScheduledFuture<?> answer;
        long answered;
    }

    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SwitchServer calls");
        t.setDaemon(true);
        return t;
    });

    private String call(String message, String method, Map<String, String> headers, InetSocketAddress from) {
        String id = headers.getOrDefault("call-id", "");
        Call call = calls.get(id);
        if (call == null) {
            return method.equals("INVITE") ? invite(message, headers, from) : null;
        }
        if (call.callee != null) {
            send(message, from.equals(call.caller) ? call.callee : call.caller);
        } else if (method.equals("BYE")) {
            calls.remove(id);
            long seconds = (System.currentTimeMillis() - call.answered + 999) / 1000;
            BigDecimal cost = rate(headers.getOrDefault("to", "")).multiply(BigDecimal.valueOf(seconds)).divide(BigDecimal.valueOf(60), 4, RoundingMode.HALF_UP);
            accounts.charge(call.account, cost.min(call.account.balance));
            return reply(headers, "200 OK", "");
        } else if (method.equals("CANCEL") && call.answer.cancel(false)) {
            calls.remove(id);
            send(reply(call.invite, "487 Request Terminated", ""), from);
            return reply(headers, "200 OK", "");
        }
        return null;
    }

    /** A new INVITE: checked like REGISTER, then relayed to the registered callee or answered as a gateway. */
    private String invite(String message, Map<String, String> headers, InetSocketAddress from) {
        String refused = challenge(headers, "INVITE");
        if (refused != null) {
            return refused;
        }
        Accounts.Account account = accounts.get(param(headers.get("authorization"), "username"));
        String callee = message.substring(message.indexOf("sip:") + 4, message.indexOf('@'));
        Call call = new Call();
        call.caller = from;
        call.callee = registrations.get(callee);
        call.account = account;
        if (call.callee == null && !callee.matches("\\+?[0-9]+")) {
            return reply(headers, "404 Not Found", "");
        }
        calls.put(headers.get("call-id"), call);
        if (call.callee != null) {
            send(message, call.callee);
            return null;
        }
        // the gateway: one To tag for all its replies; its 200 names its media port (startMedia)
        call.invite = new HashMap<>(headers);
        call.invite.put("to", headers.get("to") + ";tag=555" + random.nextInt(1000000));
        call.answer = timer.schedule(() -> {
            call.answered = System.currentTimeMillis();
            send(withSdp(reply(call.invite, "200 OK", "")), from);
        }, 3, TimeUnit.SECONDS);
        return reply(call.invite, "180 Ringing", "");
    }

    /** The rate per minute of the longest destination code in RatesApi's table that starts the number. */
    private static BigDecimal rate(String to) {
        String number = to.replaceAll("^.*sip:\\+?|@.*$", "");
        BigDecimal rate = new BigDecimal("0.0100");
        int length = 0;
        for (String[] rows : RatesApi.RATES.values()) {
            for (String row : rows) {
                String[] r = row.split(",");
                if (!r[1].equals("SMS") && number.startsWith(r[0]) && r[0].length() > length) {
                    length = r[0].length();
                    rate = new BigDecimal(r[2]);
                }
            }
        }
        return rate;
    }

    private void send(String message, InetSocketAddress to) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The digest check of a request: the 401 challenge or the 403 refusal to answer it with, or null when it passes. */
    private String challenge(Map<String, String> headers, String method) {
        String auth = headers.get("authorization");
        if (auth == null || !nonces.contains(param(auth, "nonce"))) {
            String nonce = new BigInteger(64, random).toString(16);
            nonces.add(nonce);
            return reply(headers, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n");
        }
        Accounts.Account account = accounts.get(param(auth, "username"));
        if (account == null || !param(auth, "response").equals(md5(md5(account.user + ":" + REALM + ":" + account.password)
                + ":" + param(auth, "nonce") + ":" + md5(method + ":" + param(auth, "uri"))))) {
            return reply(headers, "403 Forbidden", "");
        }
        return null;
    }

    private String reply(Map<String, String> request, String status, String headers) {
        String to = request.getOrDefault("to", "");
        return "SIP/2.0 " + status + "\r\n"
                + "Via: " + request.getOrDefault("via", "") + "\r\n"
                + "From: " + request.getOrDefault("from", "") + "\r\n"
                + "To: " + to + (to.contains("tag=") ? "" : ";tag=555" + random.nextInt(1000000)) + "\r\n"
                + "Call-ID: " + request.getOrDefault("call-id", "") + "\r\n"
                + "CSeq: " + request.getOrDefault("cseq", "") + "\r\n"
                + headers + "Content-Length: 0\r\n\r\n";
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
