/*
 * Stand-in for the operator's SIP switch: a registrar over UDP for the accounts in the shared store.
 * REGISTER is challenged with a digest nonce (RFC 2617, MD5), the response is checked against the
 * account's password; 200 OK carries the balance in "X-Balance", 403 answers a wrong password or an
 * unknown user. PUBLISH and the OPTIONS ping get 200. Registrations (user -> address) are kept.
 * Datagrams of the app's binary SMS packets go to SwitchSms.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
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

    private String handle(String message, InetSocketAddress from) {
        String method = message.substring(0, message.indexOf(' '));
        Map<String, String> headers = new HashMap<>();
        for (String line : message.split("\r\n\r\n", 2)[0].split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if (method.equals("SIP/2.0")) {
            return null;
        }
        if (!method.equals("REGISTER")) {
            return reply(headers, "200 OK", "");
        }
        String auth = headers.get("authorization");
        if (auth == null || !nonces.contains(param(auth, "nonce"))) {
            String nonce = new BigInteger(64, random).toString(16);
            nonces.add(nonce);
            return reply(headers, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n");
        }
        Accounts.Account account = accounts.get(param(auth, "username"));
        if (account == null || !param(auth, "response").equals(md5(md5(account.user + ":" + REALM + ":" + account.password)
                + ":" + param(auth, "nonce") + ":" + md5("REGISTER:" + param(auth, "uri"))))) {
            return reply(headers, "403 Forbidden", "");
        }
        String expires = headers.getOrDefault("expires", "3600");
        if (expires.equals("0")) {
            registrations.remove(account.user);
        } else {
            registrations.put(account.user, from);
        }
        return reply(headers, "200 OK", "Expires: " + expires + "\r\nX-Balance: " + account.balance.toPlainString() + "\r\n");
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
