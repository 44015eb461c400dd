package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.newsms.SMSProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.senatel.bbcall.R;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SIP over UDP to the operator's switch: registration, presence, ping. Requests are built and
 * sent on one sender thread (in order, off the main thread); a receive thread dispatches replies.
 * The switch's 200 to REGISTER carries the account balance in the header "X-Balance".
 */
public class SIPProvider
{
    public static boolean DEBUG = false;
    public static volatile boolean registrationFlag = false;
    public static volatile boolean publishFlag = false;
    public static String currentBalance;
    private static final StunInfo stunInfo = new StunInfo();
    private static final String TAG = "SIPProvider";
    private static final String DIALPAD_INTENT = "com.elvalio.dialer.dialpad_intent_filter";
    /** Starts a datagram that carries a binary SMS packet (SMSProvider's protocol) instead of SIP text. */
    public static final String SMS_MARKER = "#SMS";

    public int registrationUnrepliedCount = 0;
    private final Context service;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Random random = new Random();
    private final String callId = UUID.randomUUID().toString();
    private final String tag = "111" + random.nextInt(1000);
    private DatagramSocket socket;
    private SIPRegistration sipRegistration;
    private boolean started = false;
    private int cseq = 0;
    private volatile String realm;
    private volatile String nonce;
    private volatile int lastExpires;
    /** Sends its packets through sendSMSPacket; the switch's SMS replies are handed to it. */
    public final SMSProvider smsProvider = new SMSProvider(this);

    public SIPProvider(Context service)
    {
        this.service = service;
    }

    public static StunInfo getStunInfo()
    {
        return stunInfo;
    }

    public Context getService()
    {
        return service;
    }

    public Context getGUIContext()
    {
        return service;
    }

    /** Sends an SMS packet to the switch as one datagram: SMS_MARKER, then the packet's bytes. */
    public void sendSMSPacket(ByteArray packet)
    {
        if (sender.isShutdown())
        {
            return;
        }
        sender.execute(() -> {
            if (socket == null)
            {
                return;
            }
            byte[] data = new ByteArray(SMS_MARKER).append(packet).getBytes();
            try
            {
                socket.send(new DatagramPacket(data, data.length));
            }
            catch (IOException e)
            {
                Log.e(TAG, "send SMS packet", e);
            }
        });
    }

    /** Hands a datagram that starts with SMS_MARKER to the SMSProvider; false for any other datagram. */
    private boolean smsReply(DatagramPacket packet)
    {
        int n = SMS_MARKER.length();
        if (packet.getLength() < n || !new String(packet.getData(), 0, n, StandardCharsets.ISO_8859_1).equals(SMS_MARKER))
        {
            return false;
        }
        smsProvider.processSmsResponse(new ByteArray(Arrays.copyOfRange(packet.getData(), n, packet.getLength())));
        return true;
    }

    /** Opens the socket and its receive thread (once), then (re)starts the registration loop. */
    public void start()
    {
        if (!started)
        {
            started = true;
            sender.execute(this::open);
        }
        stopRegistration();
        registrationUnrepliedCount = 0;
        sipRegistration = new SIPRegistration(this);
        sipRegistration.start();
    }

    /** Ends the registration loop; the provider is not registered any more. */
    public void stopRegistration()
    {
        if (sipRegistration != null)
        {
            sipRegistration.stopRegistration();
            sipRegistration = null;
        }
        if (registrationFlag)
        {
            registrationFlag = false;
            publishFlag = false;
            broadcastStatus(R.string.not_registered, false);
        }
    }

    /** Ends the registration loop and removes the registration from the switch (Expires: 0). */
    public void unregister()
    {
        stopRegistration();
        registration(0);
    }

    public void stop()
    {
        stopRegistration();
        sender.execute(() -> {
            if (socket != null)
            {
                socket.close();
            }
        });
        sender.shutdown();
    }

    public void registration(int expires)
    {
        registrationUnrepliedCount++;
        lastExpires = expires;
        sendRequest("REGISTER", "Expires: " + expires + "\r\n", "");
    }

    public void publish(String status, String note)
    {
        sendRequest("PUBLISH", "Event: presence\r\nContent-Type: text/plain\r\n", status + "\r\n" + note);
    }

    public void sendPingMessage()
    {
        sendRequest("OPTIONS", "", "");
    }

    private void open()
    {
        try
        {
            socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(stunInfo.switchHost, stunInfo.switchPort));
            new Thread(this::receive, "SIPProvider receive").start();
        }
        catch (IOException e)
        {
            Log.e(TAG, "can't open the socket to the switch", e);
        }
    }

    /** Sends a request to the switch, with digest credentials once the switch has sent a nonce. */
    private void sendRequest(String method, String headers, String body)
    {
        SharedPreferences pref = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String user = pref.getString("username", "");
        String password = pref.getString("password", "");
        if (sender.isShutdown())
        {
            return;
        }
        sender.execute(() -> {
            if (socket == null)
            {
                return;
            }
            String host = stunInfo.switchHost;
            String uri = "sip:" + host;
            String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            String auth = nonce == null ? "" : "Authorization: Digest username=\"" + user + "\", realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\""
                    + md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri)) + "\", algorithm=MD5\r\n";
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            String message = method + " " + uri + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP " + local + ";rport;branch=z9hG4bK21584" + random.nextInt(1000) + "\r\n"
                    + "From: <sip:" + user + "@" + host + ">;tag=" + tag + "\r\n"
                    + "To: <sip:" + user + "@" + host + ">\r\n"
                    + "Call-ID: " + callId + "\r\n"
                    + "CSeq: " + (++cseq) + " " + method + "\r\n"
                    + "Contact: <sip:" + user + "@" + local + ">\r\n"
                    + auth + headers + "Content-Length: " + content.length + "\r\n\r\n" + body;
            if (DEBUG)
            {
                Log.d(TAG, "sending " + message);
            }
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            try
            {
                socket.send(new DatagramPacket(data, data.length));
            }
            catch (IOException e)
            {
                Log.e(TAG, "send " + method, e);
            }
        });
    }

    private void receive()
    {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed())
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(packet);
                if (smsReply(packet))
                {
                    continue;
                }
                dispatch(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                Log.w(TAG, "receive: " + e);
            }
        }
    }

    /** Handles a message from the switch by its status and the method it answers. */
    private void dispatch(String message)
    {
        String[] first = message.substring(0, message.indexOf("\r\n")).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line : message.split("\r\n\r\n", 2)[0].split("\r\n"))
        {
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if (!first[0].equals("SIP/2.0") || !headers.containsKey("cseq"))
        {
            return;
        }
        int status = Integer.parseInt(first[1]);
        String method = headers.get("cseq").split(" ")[1];
        if (method.equals("REGISTER"))
        {
            registrationUnrepliedCount = 0;
            if (status == 401)
            {
                String challenge = headers.get("www-authenticate");
                realm = param(challenge, "realm");
                nonce = param(challenge, "nonce");
                registration(lastExpires);
            }
            else if (status == 200 && !"0".equals(headers.get("expires")))
            {
                registrationFlag = true;
                currentBalance = headers.get("x-balance");
                broadcastStatus(R.string.registered, true);
            }
            else if (status == 403)
            {
                registrationFlag = false;
                broadcastStatus(R.string.invalid_login, false);
            }
        }
        else if (method.equals("PUBLISH"))
        {
            publishFlag = status == 200;
        }
    }

    private void broadcastStatus(int status, boolean registered)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(service);
        if (registered)
        {
            manager.sendBroadcast(new Intent(DIALPAD_INTENT).putExtra("com.elvalio.itelmobiledialer.message.update_balance", currentBalance));
        }
        manager.sendBroadcast(new Intent(DIALPAD_INTENT)
                .putExtra("com.elvalio.itelmobiledialer.message.update_display_status", service.getString(status))
                .putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered));
    }

    private static String param(String header, String name)
    {
        Matcher m = Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
