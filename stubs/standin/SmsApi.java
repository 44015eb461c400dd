/*
 * Stand-in for the billing server's DID SMS history, api/smsHistoryAPI.jsp, asked twice: the user
 * alone gives a nonce (statusCode 110), then user, nonce, md5(nonce + user + password), from_time,
 * to_time (epoch ms, to the second) and service_type give the SMS that the switch stand-in carried in
 * that time: service_type 1 the ones the user sent, any other the ones sent to the user's DIDs (the
 * account's data "dids", comma-separated). Each as requestTime, smsContent, sender, receiver and
 * referenceID (the switch's message id).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsApi {
    public static void install(BillingServer billing, SwitchServer switchServer) {
        Map<String, String> nonces = new ConcurrentHashMap<>();
        billing.on("api/smsHistoryAPI.jsp", p -> history(billing.accounts, switchServer.sms, nonces, p));
    }

    private static String history(Accounts accounts, SwitchSms sms, Map<String, String> nonces, Map<String, String> p) throws Exception {
        Accounts.Account a = accounts.get(p.get("user"));
        if (a == null) {
            return "{\"statusCode\":109,\"message\":\"Invalid user\"}";
        }
        String nonce = p.get("nonce");
        if (nonce == null) {
            nonce = Long.toHexString(new SecureRandom().nextLong());
            nonces.put(nonce, a.user);
            return "{\"statusCode\":110,\"nonce\":\"" + nonce + "\"}";
        }
        if (!a.user.equals(nonces.remove(nonce)) || !md5(nonce + a.user + a.password).equals(p.get("password"))) {
            return "{\"statusCode\":106,\"message\":\"Invalid nonce or password\"}";
        }
        long from = time(p.get("from_time"), 0) / 1000;
        long to = time(p.get("to_time"), Long.MAX_VALUE) / 1000;
        boolean sent = "1".equals(p.get("service_type"));
        List<String> dids = Arrays.asList(a.data.getOrDefault("dids", "").replace("+", "").split(","));
        StringBuilder data = new StringBuilder();
        for (SwitchSms.Sms s : sms.carried.values()) {
            boolean mine = sent ? s.user.equals(a.user) : dids.contains(s.to.replace("+", ""));
            if (mine && s.time / 1000 >= from && s.time / 1000 <= to) {
                data.append(data.length() == 0 ? "" : ",").append(String.format(
                        "{\"requestTime\":\"%d\",\"smsContent\":%s,\"sender\":%s,\"receiver\":%s,\"referenceID\":\"%d\"}",
                        s.time, quote(s.text), quote(s.user), quote(s.to), s.id));
            }
        }
        return "{\"statusCode\":\"0\",\"data\":[" + data + "]}";
    }

    private static long time(String ms, long otherwise) {
        try {
            return Long.parseLong(ms);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            q.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return q.append('"').toString();
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
