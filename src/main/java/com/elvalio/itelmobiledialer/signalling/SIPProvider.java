package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.SocialMediaSocketManager;
import com.elvalio.itelmobiledialer.media.SocialMediaSocketManagerTCP;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newsms.SMSProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.AudioRawToWavConverter;
import com.elvalio.itelmobiledialer.util.Util;
import com.senatel.bbcall.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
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
    private IMMessageProcessor imProcessor;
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
        getIMProcessor();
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
        stopMedia();
        if (imProcessor != null)
        {
            imProcessor.stopMessageProcessor();
        }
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

    // ---- Call media. The receive side is media.MediaDataRecv with its receiver threads and player; the
    // ---- send side is sendMedia: microphone, G.729, packets as MediaDataRecv parses them for the StunInfo
    // ---- mode, to the far end's media address from its SDP (or through the social-bypass socket managers).

    /** When set, media goes over UDP even where the settings ask for pseudo-TLS. */
    public static boolean USE_FREE_DATA = false;
    /** The social-bypass relays: the far end's media address of the current call. */
    public static final List<InetSocketAddress> socialBypassMediaAddress = new CopyOnWriteArrayList<>();
    /** Media payload bytes played so far. */
    public static long receivedDataCount;
    public DatagramSocket mediaSocket;
    public PseudoTLSSocket mediaSocketTLS;
    public MediaDataRecv iMediaDataRecv;
    private volatile InetSocketAddress mediaPeer;
    private volatile Thread mediaSender;
    private SocialMediaSocketManager socialMediaSocketManager;
    private SocialMediaSocketManagerTCP socialMediaSocketManagerTCP;
    private final Queue<short[]> heard = new ConcurrentLinkedQueue<>();

    /** The text in front of TCP media frames whose prefix is shorter than 183 bytes (the rest is random). */
    public static byte[] getShortHeaders()
    {
        return "X-Media: audio/G729\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    /** The text in front of TCP media frames whose prefix is 183 bytes or more (the rest is random). */
    public static byte[] getLongHeaders()
    {
        return "X-Media: audio/G729\r\nX-Rate: 8000\r\nX-Frame: 10 ms\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    /** The SDP body (with its Content-Type and Content-Length) offering this side's media socket, opened for the call; local is the SIP socket's ip:port. */
    private String mediaOffer(String local)
    {
        try
        {
            if (mediaSocket == null)
            {
                mediaSocket = new DatagramSocket();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "media socket", e);
            return "Content-Length: 0\r\n\r\n";
        }
        String sdp = "v=0\r\nc=IN IP4 " + local.substring(0, local.lastIndexOf(':')) + "\r\nm=audio " + mediaSocket.getLocalPort()
                + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n";
        return "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
    }

    /** The call's receiver (with social bypass, the socket manager's receivers); made as the far end rings, so that it plays the ring-back tone while playRBTFlag is set. */
    private synchronized void mediaReceiver()
    {
        if (iMediaDataRecv == null)
        {
            iMediaDataRecv = new MediaDataRecv(this);
            iMediaDataRecv.resumeMedia();
            if (stunInfo.enableSocialBypass == 1 && !(stunInfo.useTLSforRTP && !USE_FREE_DATA))
            {
                socialBypassMediaAddress.clear();
                if (stunInfo.useTCPforRTP)
                {
                    socialMediaSocketManagerTCP = new SocialMediaSocketManagerTCP(this);
                }
                else
                {
                    socialMediaSocketManager = new SocialMediaSocketManager(this);
                }
            }
        }
    }

    /** The call is connected: media flows with the far end at the address in its SDP. */
    private synchronized void startMedia(String sdp)
    {
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
        if (!address.find() || !port.find() || mediaSender != null)
        {
            return;
        }
        mediaPeer = new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1)));
        mediaReceiver();
        if (stunInfo.useTLSforRTP && !USE_FREE_DATA)
        {
            reconnectTLSMediaSocket();
        }
        else if (stunInfo.enableSocialBypass == 1)
        {
            socialBypassMediaAddress.add(mediaPeer);
            if (stunInfo.useTCPforRTP)
            {
                socialMediaSocketManagerTCP.resumeSocketManager();
            }
        }
        mediaSender = new Thread(this::sendMedia, "MediaSender");
        mediaSender.start();
    }

    /** The call is over: the sender stops; the receivers, the player and the call's sockets are released. */
    private synchronized void stopMedia()
    {
        mediaSender = null;
        mediaPeer = null;
        if (socialMediaSocketManager != null)
        {
            socialMediaSocketManager.closeReceivers();
            socialMediaSocketManager = null;
        }
        if (socialMediaSocketManagerTCP != null)
        {
            socialMediaSocketManagerTCP.closeReceivers();
            socialMediaSocketManagerTCP = null;
        }
        if (iMediaDataRecv != null)
        {
            iMediaDataRecv.release();
            iMediaDataRecv = null;
        }
        if (mediaSocket != null)
        {
            mediaSocket.close();
            mediaSocket = null;
        }
        mediaSocketTLS = null;
    }

    /** A new pseudo-TLS media connection to the far end, for the receiver (it waits a little when that fails). */
    public synchronized void reconnectTLSMediaSocket()
    {
        PseudoTLSSocket old = mediaSocketTLS;
        try
        {
            mediaSocketTLS = new PseudoTLSSocket(mediaPeer);
            if (old != null)
            {
                old.close();
            }
            iMediaDataRecv.resumeMedia();
        }
        catch (Exception e)
        {
            Log.w(TAG, "media TLS connection: " + e);
            SystemClock.sleep(200);
        }
    }

    /** Media from the far end came from this address (behind NAT): this side's media goes there too. */
    public void incomingChannelAlreadyCreated(SocketAddress from)
    {
        mediaPeer = (InetSocketAddress) from;
    }

    /** The send side while the call lasts: microphone, G.729 frames, one packet per OUTGOING_FRAME_PER_PACKET frames; nothing on hold. */
    private void sendMedia()
    {
        int frames = Math.max(1, stunInfo.OUTGOING_FRAME_PER_PACKET);
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(3200, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        if (mic.getState() != AudioRecord.STATE_INITIALIZED)
        {
            Log.e(TAG, "no microphone");
            return;
        }
        AudioInterface codec = AudioInterface.getInstance();
        short[] pcm = new short[80 * frames];
        byte[] encoded = new byte[10 * frames];
        int ssrc = random.nextInt();
        mic.startRecording();
        for (int seq = 0; mediaSender == Thread.currentThread() && mic.read(pcm, 0, pcm.length) == pcm.length; seq++)
        {
            for (int f = 0; f < frames; f++)
            {
                codec.encode(pcm, 80 * f, encoded, 10 * f);
            }
            byte[] packet = new byte[stunInfo.getRtpHeaderLength() + encoded.length + 20];
            int length = mediaPacket(packet, encoded, seq & 0xFFFF, 80L * frames * seq, ssrc);
            if (!sendHoldFlag)
            {
                sendMediaPacket(new DatagramPacket(packet, length));
            }
            record(pcm);
        }
        mic.stop();
        mic.release();
    }

    /**
     * One packet of the encoded frames as MediaDataRecv parses it: after a prefix of getRtpHeaderLength()
     * bytes (the decoy header), either an RTP header (G.729, payload type 18) and the frames, or with byteSaver the frames
     * and the sequence number (low byte, then high byte unless useOneByteSequence), XORed from the
     * second byte on with the first (useXorRTP), then a trailer of bytes counting up to 0xFF
     * (duplicateOutgoingPacket). With randomOutgoingPacket, the packet is one sub-packet after its length
     * byte: the prefix, the frames and the sequence number (as with byteSaver), the first and third bytes
     * swapped before the XOR. Returns the length.
     */
    private static int mediaPacket(byte[] out, byte[] frames, int seq, long timestamp, int ssrc)
    {
        int at = stunInfo.randomOutgoingPacket ? 1 : 0;
        int n = stunInfo.getRtpHeaderLength();
        byte[] header = n >= 183 ? getLongHeaders() : getShortHeaders();
        for (int i = 0; i < n; i++)
        {
            // as SocialMediaSocketManagerTCP puts it in front of its frames: its first byte may be the XOR key
            out[at + i] = i < header.length ? header[i] : (byte) Util.random();
        }
        n += at;
        if (stunInfo.byteSaver == 0 && at == 0)
        {
            for (long b : new long[] {0x80, 18, seq >> 8, seq, timestamp >> 24, timestamp >> 16, timestamp >> 8, timestamp, ssrc >> 24, ssrc >> 16, ssrc >> 8, ssrc})
            {
                out[n++] = (byte) b;
            }
            System.arraycopy(frames, 0, out, n, frames.length);
            return n + frames.length;
        }
        System.arraycopy(frames, 0, out, n, frames.length);
        n += frames.length;
        out[n++] = (byte) seq;
        boolean oneByte = stunInfo.byteSaver != 0 && stunInfo.useOneByteSequence != 0;
        if (!oneByte)
        {
            out[n++] = (byte) (seq >> 8);
        }
        if (at == 1)
        {
            // the sub-packet's length counts the high byte that the receiver adds back with useOneByteSequence
            out[0] = out[2];
            out[2] = (byte) (oneByte ? n : n - 1);
            if (stunInfo.byteSaver == 0)
            {
                return n;
            }
        }
        for (int i = 1; stunInfo.useXorRTP != 0 && i < n; i++)
        {
            out[i] ^= out[0];
        }
        if (stunInfo.duplicateOutgoingPacket != 0)
        {
            // the receiver strips the run counting up to 0xFF, so the byte before it must not continue the run
            int trailer = 2 + Util.random() % 4;
            trailer += (out[n - 1] & 0xFF) == 0x100 - trailer - 1 ? 1 : 0;
            while (trailer > 0)
            {
                out[n++] = (byte) (0x100 - trailer--);
            }
        }
        return n;
    }

    /** The player's hook: a frame (80 samples) the user hears; while recording, it is mixed with the microphone's. */
    public void heardAudio(short[] samples)
    {
        if (recording != null && heard.size() < 100)
        {
            heard.add(samples.clone());
        }
    }

    /** While recording: the microphone's samples with what was heard meanwhile mixed in, to recordAudio. */
    private void record(short[] pcm)
    {
        if (recording == null)
        {
            heard.clear();
            return;
        }
        byte[] mix = new byte[2 * pcm.length];
        short[] far = null;
        for (int i = 0; i < pcm.length; i++)
        {
            far = i % 80 == 0 ? heard.poll() : far;
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcm[i] + (far == null ? 0 : far[i % 80])));
            mix[2 * i] = (byte) v;
            mix[2 * i + 1] = (byte) (v >> 8);
        }
        recordAudio(mix, 0, mix.length);
    }

    private void sendMediaPacket(DatagramPacket packet)
    {
        try
        {
            if (socialMediaSocketManagerTCP != null)
            {
                socialMediaSocketManagerTCP.send(packet);
            }
            else if (socialMediaSocketManager != null)
            {
                socialMediaSocketManager.send(packet);
            }
            else if (stunInfo.useTLSforRTP && !USE_FREE_DATA)
            {
                mediaSocketTLS.write(packet.getData(), 0, packet.getLength());
            }
            else
            {
                packet.setSocketAddress(mediaPeer);
                mediaSocket.send(packet);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "media: " + e);
        }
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
        headers.put(":body", message.substring(message.indexOf("\r\n\r\n") + 4)); // a key no header line can give
        if (callMessage(first, headers) || instantMessage(first, headers, message))
        {
            return;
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

    // ---- Instant messages: IMMessageProcessor queues and retries, these methods carry its SIP
    // ---- MESSAGEs and keep the conversations, groups and friends' presence in DataHelper.

    public synchronized IMMessageProcessor getIMProcessor()
    {
        if (imProcessor == null)
        {
            imProcessor = new IMMessageProcessor(service, this);
            imProcessor.startMessageProcessor();
        }
        return imProcessor;
    }

    public String getUserName()
    {
        return service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "");
    }

    /** A new request has no To-tag yet. */
    public String getToTag()
    {
        return "";
    }

    public void add3RandomDigit(ByteArray text)
    {
        text.append(String.format("%03d", random.nextInt(1000)));
    }

    /**
     * A MESSAGE, its ACK, or a reply to our MESSAGE goes to the message processor; a NOTIFY
     * brings a friend's presence. False for anything else.
     */
    private boolean instantMessage(String[] first, Map<String, String> headers, String message)
    {
        Message.MessageType type = null;
        Message.MessageStatus status = null;
        if (first[0].equals("NOTIFY"))
        {
            presence(sipUser(headers.get("from")), message.split("\r\n\r\n", 2)[1].split("\r\n", 2));
            return true;
        }
        else if (first[0].equals("MESSAGE"))
        {
            status = Message.MessageStatus.ofAction(headers.get("x-groupaction"));
            type = status == null ? Message.MessageType.IM_RECEIVE
                    : status == Message.MessageStatus.IM_GROUP_CREATE || status == Message.MessageStatus.IM_GROUP_LEAVE
                    ? Message.MessageType.IM_GROUP_SUBSCRIBE_RECV : Message.MessageType.IM_GROUP_UPDATE_RECV;
        }
        else if (first[0].equals("ACK"))
        {
            type = Message.MessageType.IM_ACK_RECV;
        }
        else if (first[0].equals("SIP/2.0") && headers.getOrDefault("cseq", "").endsWith(" MESSAGE"))
        {
            type = first[1].equals("100") ? Message.MessageType.IM_100_TRYING : first[1].equals("200")
                    ? Message.MessageType.IM_200_OK_RECV : first[1].equals("404") ? Message.MessageType.IM_404_NOT_FOUND : null;
            if (type == null)
            {
                return true;
            }
        }
        if (type == null)
        {
            return false;
        }
        getIMProcessor().PushFromRecvThread(new ByteArray(message), stunInfo.switchHost, stunInfo.switchPort,
                socket.getLocalPort(), type, status);
        return true;
    }

    /** Sends what the processor queued: our MESSAGE, our ACK to its 200 OK, or our 200 OK to a received one. */
    public void prepareAndSendMessage(Message m)
    {
        String host = stunInfo.switchHost;
        String common = "Via: SIP/2.0/UDP " + host + ";branch=" + m.getBranch()
                + "\r\nFrom: <sip:" + m.getFromUser() + "@" + host + ">;tag=" + m.getFromTag()
                + "\r\nTo: <sip:" + m.getUser() + "@" + host + ">" + (m.getToTag().isEmpty() ? "" : ";tag=" + m.getToTag())
                + "\r\nCall-ID: " + m.getCallID() + "\r\n";
        if (m.msgType == Message.MessageType.IM_RECEIVE || m.msgType == Message.MessageType.IM_GROUP_SUBSCRIBE_RECV
                || m.msgType == Message.MessageType.IM_GROUP_UPDATE_RECV)
        {
            send("SIP/2.0 200 OK\r\n" + common + "CSeq: 1 MESSAGE\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        if (m.msgType == Message.MessageType.IM_ACK_SEND)
        {
            send("ACK sip:" + m.getUser() + "@" + host + " SIP/2.0\r\n" + common + "CSeq: " + m.getSequenceNumber() + " ACK\r\nContent-Length: 0\r\n\r\n");
            return;
        }
        StringBuilder headers = new StringBuilder("Timestamp: " + m.getTimeStamp() + "\r\n");
        if (!m.getGroupId().isEmpty())
        {
            String members = m.getGroupMembers().isEmpty() ? DataHelper.getInstance(service).getConcatedGroupNumbers(m.getGroupId()) : m.getGroupMembers();
            headers.append("X-GroupID: ").append(m.getGroupId()).append("\r\nX-Members: ").append(members == null ? "" : members).append("\r\n");
            if (!m.getGroupName().isEmpty())
            {
                headers.append("Subject: ").append(m.getGroupName()).append("\r\n");
            }
            if (m.getMsgStatus() != null && !m.getMsgStatus().action.isEmpty())
            {
                headers.append("X-GroupAction: ").append(m.getMsgStatus().action).append("\r\n");
            }
        }
        if (m.multiPart)
        {
            headers.append("X-iTelMultiPartIM: ").append(m.multiPartNumber).append("\r\n");
        }
        send("MESSAGE sip:" + m.getUser() + "@" + host + " SIP/2.0\r\n" + common + "CSeq: " + m.getSequenceNumber() + " MESSAGE\r\n"
                + headers + "Content-Type: text/plain;charset=UTF-8\r\nContent-Length: "
                + m.getMsgContent().getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + m.getMsgContent());
    }

    private void send(String text)
    {
        if (sender.isShutdown())
        {
            return;
        }
        sender.execute(() -> {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            try
            {
                if (socket != null)
                {
                    socket.send(new DatagramPacket(data, data.length));
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "send message", e);
            }
        });
    }

    private static MessageEntry entry(Message m, String number, String text, int type, int status)
    {
        MessageEntry e = new MessageEntry();
        e.number = number;
        e.groupId = m.getGroupId().isEmpty() ? null : m.getGroupId();
        e.content = text;
        e.callerId = m.getCallID();
        e.type = type;
        e.status = status;
        e.time = m.getTimeStamp();
        return e;
    }

    /** Our message as the user wrote it (one row however many parts it is sent in). */
    public void handleOutgoingMessage(Message m, String text)
    {
        DataHelper db = DataHelper.getInstance(service);
        if (m.getGroupId().isEmpty())
        {
            db.createMessageLog(entry(m, m.getUser(), text, 0, 1));
        }
        else
        {
            db.createGroupMessageLog(entry(m, getUserName(), text, 0, 1));
        }
    }

    /** A received message, unread; the parts of a long one replace the row as they arrive. */
    public void incomingMessage(String callID, Message m)
    {
        DataHelper db = DataHelper.getInstance(service);
        MessageEntry e = entry(m, m.getFromUser(), m.getMsgContent(), 1, 0);
        e.callerId = callID;
        if (e.groupId == null)
        {
            db.deleteMessage(e.number, e.time);
            db.createMessageLog(e);
        }
        else
        {
            db.deleteGroupMessage(e.groupId, e.time);
            db.createGroupMessageLog(e);
        }
        CustomNotification.getNotificationInstance(service).showIMNotiication(e.number, e.content, callID);
    }

    /** 100: the switch has it; 200: delivered; 404: no such user. */
    public void setMessageDeliveryStatue(String callId, short status, boolean isGroup)
    {
        if (isGroup)
        {
            DataHelper.getInstance(service).setGroupMessageDeliveryStatus(callId, status);
        }
        else
        {
            DataHelper.getInstance(service).setMessageDeliveryStatus(callId, status);
        }
    }

    public void onGroupCreated(String fromUser, String callId, String groupId, String groupName, String members, int isCreator)
    {
        DataHelper.getInstance(service).createGroup(callId, groupId, groupName, members, isCreator);
        DataHelper.getInstance(service).createSystemMessage(callId, groupId, fromUser + " created " + groupName);
    }

    public void onGroupInfoUpdated(String callId, String groupId, String subject, String members, int creator)
    {
        DataHelper.getInstance(service).createGroup(callId, groupId, subject, members, creator);
    }

    public void onGroupNameUpdated(Message m)
    {
        DataHelper.getInstance(service).updateGroupName(m.getGroupId(), m.getGroupName());
        groupChanged(m, null, "named the group " + m.getGroupName());
    }

    public void onGroupMembersAdded(Message m)
    {
        groupChanged(m, members(m.getGroupId(), m.getGroupMembers(), true), "added " + m.getGroupMembers());
    }

    public void onGroupMembersRemoved(Message m)
    {
        groupChanged(m, members(m.getGroupId(), m.getGroupMembers(), false), "removed " + m.getGroupMembers());
        if (Arrays.asList(m.getGroupMembers().split(";")).contains(getUserName()))
        {
            DataHelper.getInstance(service).changeGroupMemberShipStatus(m.getGroupId(), 0);
        }
    }

    public void onGroupLeft(Message m)
    {
        groupChanged(m, members(m.getGroupId(), m.getFromUser(), false), "left");
        if (m.getFromUser().equals(getUserName()))
        {
            DataHelper.getInstance(service).changeGroupMemberShipStatus(m.getGroupId(), 0);
        }
    }

    private void groupChanged(Message m, String members, String what)
    {
        if (members != null)
        {
            DataHelper.getInstance(service).updateGroupMembers(m.getGroupId(), members);
        }
        DataHelper.getInstance(service).createSystemMessage(m.getCallID(), m.getGroupId(), m.getFromUser() + " " + what);
    }

    /** The group's members (';'-separated) with the given ones added or taken out. */
    private String members(String groupId, String change, boolean add)
    {
        String current = DataHelper.getInstance(service).getConcatedGroupNumbers(groupId);
        Set<String> set = new LinkedHashSet<>(Arrays.asList((current == null ? "" : current).split(";")));
        if (add)
        {
            set.addAll(Arrays.asList(change.split(";")));
        }
        else
        {
            set.removeAll(Arrays.asList(change.split(";")));
        }
        set.remove("");
        return TextUtils.join(";", set);
    }

    /** A friend's presence (status, then the note) from the switch: 1 available, 2 busy, 3 away, 0 offline. */
    private void presence(String friend, String[] body)
    {
        int state = body[0].isEmpty() ? 1 : Arrays.asList("available", "busy", "away").indexOf(body[0]) + 1;
        DataHelper db = DataHelper.getInstance(service);
        db.createSubscriber(friend);
        db.updateSubscriber(friend, state, body.length > 1 ? body[1] : "");
    }

    private static String sipUser(String header)
    {
        Matcher m = Pattern.compile("sip:([^@>;]*)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : "";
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

    // Calls, one at a time: INVITE (digest after a 401), 180/200/ACK, BYE, CANCEL, busy and
    // not-found replies, and the INVITE from the switch for an incoming call.

    /** Early media: set from the 180 until the answer or the end; the media receivers then play the ring-back tone. */
    public volatile boolean playRBTFlag = false;
    /** The call is on hold (the call screen's hold control); the media player pauses its track. */
    public volatile boolean sendHoldFlag = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Call call;
    private volatile int callState;
    private CallFrameGUIActivity callScreen;
    private AudioRawToWavConverter recorder;
    private OutputStream recording;

    /** One call: local and remote are this side's and the other side's From/To values. */
    private static class Call
    {
        String number, callId, uri, local, remote, tag, branch;
        boolean incoming, challenged;
        int cseq = 1;
        long start = System.currentTimeMillis(), connected;
        Map<String, String> invite;
    }

    /** Calls the number through the switch; the call screen follows the call. */
    public synchronized void makeCall(String number)
    {
        if (call != null)
        {
            return;
        }
        call = new Call();
        call.number = number;
        call.callId = UUID.randomUUID().toString();
        call.tag = "555" + random.nextInt(1000000);
        call.uri = "sip:" + number + "@" + stunInfo.switchHost;
        call.local = "<sip:" + pref("username") + "@" + stunInfo.switchHost + ">;tag=" + call.tag;
        call.remote = "<" + call.uri + ">";
        sendInvite(call);
        showCall(R.string.call_calling);
    }

    /** The call screen's answer: 200 OK to the ringing INVITE. */
    public synchronized void answerCall()
    {
        if (call != null && call.incoming && call.connected == 0)
        {
            call.connected = System.currentTimeMillis();
            respond(call.invite, "200 OK", call.tag);
            startMedia(call.invite.get(":body"));
            showCall(R.string.call_connected);
        }
    }

    /** The call screen's end and reject: BYE once connected, else CANCEL (dialled) or 486 (ringing here). */
    public synchronized void endCall()
    {
        Call c = call;
        if (c == null)
        {
            return;
        }
        if (c.connected > 0)
        {
            sendCallRequest(c, "BYE", ++c.cseq, "z9hG4bK21584" + random.nextInt(1000), "");
        }
        else if (c.incoming)
        {
            respond(c.invite, "486 Busy Here", c.tag);
        }
        else
        {
            sendCallRequest(c, "CANCEL", c.cseq, c.branch, "");
        }
        callEnded(R.string.call_ended);
    }

    /** The call screen in front follows the call's state from now on (null: no screen). */
    public void setCallScreen(CallFrameGUIActivity screen)
    {
        callScreen = screen;
        if (screen != null)
        {
            screen.showState(callState);
        }
    }

    /** The call screen's record control: while on, recordAudio writes to the converter's raw file. */
    public synchronized void setRecording(boolean on)
    {
        try
        {
            if (on && recording == null && call != null)
            {
                if (recorder == null)
                {
                    recorder = new AudioRawToWavConverter("call_" + call.start);
                }
                recorder.getRawFile().getParentFile().mkdirs();
                recording = new FileOutputStream(recorder.getRawFile(), true);
            }
            else if (!on && recording != null)
            {
                recording.close();
                recording = null;
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "recording", e);
        }
    }

    /**
     * Hook for the media path: it hands over the call's audio (the microphone with what was heard mixed
     * in, see record) as 8 kHz 16-bit mono PCM; while recording is on, it goes to the recording.
     */
    public synchronized void recordAudio(byte[] pcm, int offset, int length)
    {
        try
        {
            if (recording != null)
            {
                recording.write(pcm, offset, length);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "recording", e);
        }
    }

    /** The INVITE, with digest credentials once the switch has challenged it, and the media offer (SDP). */
    private void sendInvite(Call c)
    {
        String user = pref("username");
        c.branch = "z9hG4bK21584" + random.nextInt(1000);
        String auth = !c.challenged ? "" : "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + c.uri + "\", response=\"" + md5(md5(user + ":" + realm + ":" + pref("password")) + ":" + nonce + ":" + md5("INVITE:" + c.uri))
                + "\", algorithm=MD5\r\n";
        sendCallRequest(c, "INVITE", c.cseq, c.branch, auth);
    }

    /** The call's requests and the replies to them; false for any other message. */
    private synchronized boolean callMessage(String[] first, Map<String, String> headers)
    {
        boolean reply = first[0].equals("SIP/2.0");
        String method = reply ? headers.getOrDefault("cseq", "").replaceFirst("^\\S*\\s*", "") : first[0];
        if (!Arrays.asList("INVITE", "ACK", "BYE", "CANCEL").contains(method))
        {
            return false;
        }
        Call c = call != null && call.callId.equals(headers.get("call-id")) ? call : null;
        if (reply && method.equals("INVITE"))
        {
            callReply(c, Integer.parseInt(first[1]), headers);
        }
        else if (!reply && method.equals("INVITE") && c == null)
        {
            incomingCall(headers);
        }
        else if (!reply && (method.equals("BYE") || method.equals("CANCEL")))
        {
            respond(headers, "200 OK", c == null ? "0" : c.tag);
            if (c != null && (method.equals("BYE") || c.connected == 0))
            {
                if (method.equals("CANCEL"))
                {
                    respond(c.invite, "487 Request Terminated", c.tag);
                }
                callEnded(R.string.call_ended);
            }
        }
        return true;
    }

    /** An INVITE from the switch: rings here, or answers busy while another call is on. */
    private void incomingCall(Map<String, String> invite)
    {
        if (call != null)
        {
            respond(invite, "486 Busy Here", "555" + random.nextInt(1000000));
            return;
        }
        call = new Call();
        call.incoming = true;
        call.invite = invite;
        call.callId = invite.get("call-id");
        call.tag = "555" + random.nextInt(1000000);
        call.local = invite.get("to") + ";tag=" + call.tag;
        call.remote = invite.get("from");
        call.uri = call.remote.substring(call.remote.indexOf('<') + 1, call.remote.indexOf('>'));
        call.number = call.uri.replaceAll("^sip:|@.*$", "");
        respond(invite, "180 Ringing", call.tag);
        showCall(R.string.call_incoming);
    }

    /** A reply to our INVITE: final replies are acknowledged; a 401 is answered once with credentials. */
    private void callReply(Call c, int status, Map<String, String> reply)
    {
        if (status >= 200)
        {
            ack(reply);
        }
        if (c == null || status < 180)
        {
            return;
        }
        if (status < 200)
        {
            playRBTFlag = true;
            mediaReceiver();
            showCall(R.string.call_ringing);
        }
        else if (status < 300)
        {
            if (c.connected == 0)
            {
                c.connected = System.currentTimeMillis();
                c.remote = reply.get("to");
                playRBTFlag = false;
                startMedia(reply.get(":body"));
                showCall(R.string.call_connected);
            }
        }
        else if (status == 401 && !c.challenged)
        {
            c.challenged = true;
            realm = param(reply.get("www-authenticate"), "realm");
            nonce = param(reply.get("www-authenticate"), "nonce");
            c.cseq++;
            sendInvite(c);
        }
        else
        {
            callEnded(status == 486 || status == 600 || status == 603 ? R.string.call_busy
                    : status == 404 ? R.string.call_not_found : status == 487 ? R.string.call_ended : R.string.call_failed);
        }
    }

    /** The call is over: its call-log row (dialled, answered or missed, duration in ms, recording). */
    private void callEnded(int state)
    {
        Call c = call;
        call = null;
        playRBTFlag = false;
        sendHoldFlag = false;
        stopMedia();
        CallLogEntry entry = new CallLogEntry();
        entry.number = c.number;
        entry.type = !c.incoming ? 0 : c.connected > 0 ? 1 : 2;
        entry.time = c.start;
        entry.duration = c.connected > 0 ? System.currentTimeMillis() - c.connected : 0;
        setRecording(false);
        if (recorder != null)
        {
            recorder.startConversion();
            entry.recordedFilePath = recorder.getRecordedFileName();
            recorder = null;
        }
        DataHelper.getInstance(service).createCallLog(entry);
        if (!c.incoming && c.connected > 0 && registrationFlag)
        {
            // the switch has charged the call; its reply to this REGISTER carries the new balance
            registration(lastExpires);
        }
        showCall(state);
    }

    /** Shows the state (a string id) on the call screen; a new call starts the screen. */
    private void showCall(int state)
    {
        callState = state;
        boolean starting = state == R.string.call_calling || state == R.string.call_incoming;
        Intent screen = !starting ? null : new Intent(service, CallFrameGUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("number", call.number).putExtra("incoming", call.incoming).putExtra("call", call.tag);
        main.post(() -> {
            if (callScreen != null)
            {
                callScreen.showState(state);
            }
            else if (screen != null)
            {
                CallFrameGUIActivity.PROVIDERS.put(screen.getStringExtra("call"), this);
                service.startActivity(screen);
            }
        });
    }

    private void sendCallRequest(Call c, String method, int seq, String branch, String headers)
    {
        String start = method + " " + c.uri + " SIP/2.0\r\n", from = c.local, to = c.remote, id = c.callId, user = pref("username");
        send(local -> start + "Via: SIP/2.0/UDP " + local + ";rport;branch=" + branch + "\r\nFrom: " + from + "\r\nTo: " + to
                + "\r\nCall-ID: " + id + "\r\nCSeq: " + seq + " " + method + "\r\nContact: <sip:" + user + "@" + local + ">\r\n"
                + headers + (method.equals("INVITE") ? mediaOffer(local) : "Content-Length: 0\r\n\r\n"));
    }

    /** A reply to the other side's request; its To value gets this side's tag when it has none. */
    private void respond(Map<String, String> request, String status, String tag)
    {
        String to = request.get("to"), user = pref("username");
        String reply = "SIP/2.0 " + status + "\r\nVia: " + request.get("via") + "\r\nFrom: " + request.get("from")
                + "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=" + tag) + "\r\nCall-ID: " + request.get("call-id")
                + "\r\nCSeq: " + request.get("cseq") + "\r\n";
        boolean answer = status.equals("200 OK") && request.get("cseq").endsWith("INVITE");
        send(local -> reply + "Contact: <sip:" + user + "@" + local + ">\r\n" + (answer ? mediaOffer(local) : "Content-Length: 0\r\n\r\n"));
    }

    /** The ACK to a final reply to our INVITE, built from the reply. */
    private void ack(Map<String, String> reply)
    {
        String to = reply.get("to");
        String ack = "ACK " + to.substring(to.indexOf('<') + 1, to.indexOf('>')) + " SIP/2.0\r\nVia: " + reply.get("via")
                + "\r\nFrom: " + reply.get("from") + "\r\nTo: " + to + "\r\nCall-ID: " + reply.get("call-id")
                + "\r\nCSeq: " + reply.get("cseq").split(" ")[0] + " ACK\r\nContent-Length: 0\r\n\r\n";
        send(local -> ack);
    }

    /** Sends a message, built for this side's address (ip:port), on the sender thread. */
    private void send(Function<String, String> message)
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
            byte[] data = message.apply(socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            try
            {
                socket.send(new DatagramPacket(data, data.length));
            }
            catch (IOException e)
            {
                Log.e(TAG, "send", e);
            }
        });
    }

    private String pref(String key)
    {
        return service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString(key, "");
    }
}
