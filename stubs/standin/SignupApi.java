/*
 * Stand-in for the billing web server's sign-up endpoints: Google (Firebase) sign-up, and phone sign-up
 * whose verification code it "sends" by printing it to stdout (in place of an SMS gateway).
 * New accounts start with a balance of 0. The start, playing the phone, may take the SMS too (phone).
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class SignupApi {
    /** Verification codes sent and not yet used, by mobile number. */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    /** The phone that the SMS reach, when something plays one. */
    public static volatile Consumer<String> phone;

    public static void install(BillingServer b) {
        // mobileNumber is the e-mail with "@" as "_"; uid comes XOR'd with it, the password goes back
        // XOR'd with uid and mobileNumber, in Base64.
        b.on("api/v2/signupWithFirebase.jsp", p -> {
            String mobile = p.getOrDefault("mobileNumber", "");
            String uid = xor(p.getOrDefault("uid", ""), mobile);
            if (mobile.isEmpty() || uid.isEmpty() || p.getOrDefault("requestID", "").isEmpty()) {
                return "{\"statusCode\":\"1\",\"pinNumber\":\"\"}";
            }
            Accounts.Account a;
            synchronized (b.accounts) {
                a = b.accounts.get(mobile);
                if (a == null) {
                    a = b.accounts.create(mobile, newPassword(), "0");
                    a.data.put("uid", uid);
                }
            }
            if (!uid.equals(a.data.get("uid"))) {
                return "{\"statusCode\":\"2\",\"pinNumber\":\"\"}";
            }
            String sent = xor(xor(a.password, uid), mobile);
            return "{\"statusCode\":\"0\",\"pinNumber\":\"" + a.user + "\",\"passwordBase64\":\""
                    + Base64.getEncoder().encodeToString(sent.getBytes(StandardCharsets.UTF_8)) + "\"}";
        });
        b.on("api/signupWithPhone.jsp", p -> {
            String mobile = p.getOrDefault("mobile", "");
            if (!mobile.matches("\\d{6,15}")) {
                return "{\"statusCode\":\"1\"}";
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(mobile, code);
            System.out.println("SMS to " + mobile + ": Your verification code is " + code);
            Consumer<String> to = phone;
            if (to != null) {
                to.accept("Your verification code is " + code);
            }
            return "{\"statusCode\":\"0\"}";
        });
        // A right code signs up the number, or signs in its account when it has one.
        b.on("api/verifySignupCode.jsp", p -> {
            String mobile = p.getOrDefault("mobile", "");
            if (mobile.isEmpty() || !codes.remove(mobile, p.getOrDefault("code", ""))) {
                return "{\"statusCode\":\"1\"}";
            }
            Accounts.Account a;
            synchronized (b.accounts) {
                a = b.accounts.get(mobile);
                if (a == null) {
                    a = b.accounts.create(mobile, newPassword(), "0");
                }
            }
            return "{\"statusCode\":\"0\",\"pinNumber\":\"" + a.user + "\",\"password\":\"" + a.password + "\"}";
        });
    }

    private static String newPassword() {
        return new BigInteger(64, random).toString(36);
    }

    private static String xor(String data, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length() && !key.isEmpty(); i++) {
            out.append((char) (data.charAt(i) ^ key.charAt(i % key.length())));
        }
        return out.toString();
    }
}
