/*
 * Builds the provisioning settings once per instance by loading settings.properties from the
 * classpath root and copying each key into a public field, parsing numbers and flags as it goes.
 * Each key goes through get, where a system property wins over the file, so a setting can be
 * changed without editing the resource.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.io.InputStream;
import java.util.Properties;

/**
 * Provisioning: the operator's servers and the media options, read from settings.properties;
 * a system property of the same name overrides a key.
 */
public class StunInfo
{
    public String billingUrl;
    public String switchHost;
    public int switchPort;
    public String topupHost;
    public int topupPort;
    public String opCode;
    public boolean IM;
    public boolean TOPUP;
    public int byteSaver;
    public int useXorRTP;
    public int duplicateOutgoingPacket;
    public int useOneByteSequence;
    public int rtpHeaderLength;
    public int jitterBufferLength;
    public int enableSocialBypass;
    public boolean useTLSforRTP;
    public boolean useTCPforRTP;
    public boolean randomOutgoingPacket;
    public int OUTGOING_FRAME_PER_PACKET;
    public double orgVoiceGain;
    public int socialMediaSocketCount;
    public int socialPacketSendingLimit;

    private final Properties settings = new Properties();

    public StunInfo()
    {
        // If the resource cannot be read, the exception is printed and every key then falls back
        // to system properties or the empty string.
        try (InputStream in = StunInfo.class.getResourceAsStream("/settings.properties"))
        {
            settings.load(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        billingUrl = get("billingUrl");
        switchHost = get("switchHost");
        // A missing or blank numeric key reaches parseInt as "" and throws NumberFormatException,
        // so construction fails.
        switchPort = Integer.parseInt(get("switchPort"));
        topupHost = get("topupHost");
        topupPort = Integer.parseInt(get("topupPort"));
        opCode = get("opCode");
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing flag reads as
        // false.
        IM = Boolean.parseBoolean(get("IM"));
        TOPUP = Boolean.parseBoolean(get("TOPUP"));
        byteSaver = Integer.parseInt(get("byteSaver"));
        useXorRTP = Integer.parseInt(get("useXorRTP"));
        duplicateOutgoingPacket = Integer.parseInt(get("duplicateOutgoingPacket"));
        useOneByteSequence = Integer.parseInt(get("useOneByteSequence"));
        rtpHeaderLength = Integer.parseInt(get("rtpHeaderLength"));
        jitterBufferLength = Integer.parseInt(get("jitterBufferLength"));
        enableSocialBypass = Integer.parseInt(get("enableSocialBypass"));
        useTLSforRTP = Boolean.parseBoolean(get("useTLSforRTP"));
        useTCPforRTP = Boolean.parseBoolean(get("useTCPforRTP"));
        randomOutgoingPacket = Boolean.parseBoolean(get("randomOutgoingPacket"));
        OUTGOING_FRAME_PER_PACKET = Integer.parseInt(get("OUTGOING_FRAME_PER_PACKET"));
        orgVoiceGain = Double.parseDouble(get("orgVoiceGain"));
        socialMediaSocketCount = Integer.parseInt(get("socialMediaSocketCount"));
        // Clamped to at least 1, so 0 or -5 in the file both become 1.
        socialPacketSendingLimit = Math.max(1, Integer.parseInt(get("socialPacketSendingLimit")));
    }

    private String get(String key)
    {
        // Lookup order: system property, then the file, then "". Trimming turns a file value "
        // 5060 " into "5060" before parsing.
        return System.getProperty(key, settings.getProperty(key, "")).trim();
    }

    public int getRtpHeaderLength()
    {
        return rtpHeaderLength;
    }
}
