/*
 * Stand-in for the billing server's instant-message attachments. api/downloadAttachment.jsp gives a
 * file put in `attachments` to a user who signs with password=md5(nonce + user + password); else a
 * text reply "statusCode=<code>" (108 wrong password, 109 unknown user, 113 missing parameters,
 * 114 no such file). profilePictureHandler.do with requesttype=getNonce hands out the nonce
 * ("statusCode=110,nonce=<n>"); where AccountApi serves that path with the profile, it is installed
 * after this one and its nonce serves as well.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImApi {
    /** File name -> contents, as a message's file:{{name}} names them. */
    public static final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void install(BillingServer b) {
        b.on("profilePictureHandler.do", p -> "getNonce".equals(p.get("requesttype"))
                ? "statusCode=110,nonce=" + new BigInteger(64, random).toString(16) : "statusCode=113");
        b.onRaw("api/downloadAttachment.jsp", exchange -> download(b.accounts, exchange));
    }

    private static void download(Accounts accounts, HttpExchange exchange) throws IOException {
        Map<String, String> p = BillingServer.parse(exchange.getRequestURI().getRawQuery());
        Accounts.Account a = accounts.get(p.get("user"));
        byte[] file = attachments.get(String.valueOf(p.get("fileName")));
        String error = a == null ? "109" : p.get("nonce") == null || p.get("password") == null ? "113"
                : !md5(p.get("nonce") + a.user + a.password).equals(p.get("password")) ? "108" : file == null ? "114" : null;
        byte[] body = error == null ? file : ("statusCode=" + error).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", error == null ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
