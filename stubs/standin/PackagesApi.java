/*
 * Stand-in for the billing server's package API: api/getAvailablePackages.jsp,
 * api/getSubscribedPackages.jsp and api/subscribePackage.jsp (packageID). Each is asked twice:
 * user and password give a nonce (statusCode 110), then user, nonce and md5(nonce + user + password)
 * give the answer. Subscribing charges the package's price to the account in Accounts and refuses
 * when the balance does not cover it.
 */
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackagesApi {
    /** packageID, packageName, packageMins, totalPackageValue (USD), validityPeriod (days), subtitle */
    private static final String[][] PACKAGES = {
            {"1", "World 100", "100", "5", "30", "Calls to 40 countries"},
            {"2", "World 300", "300", "12", "30", ""},
    };

    public static void install(BillingServer billing) {
        Map<String, String> nonces = new ConcurrentHashMap<>();
        for (String operation : new String[]{"getAvailablePackages", "getSubscribedPackages", "subscribePackage"}) {
            billing.on("api/" + operation + ".jsp", p -> handle(billing.accounts, nonces, operation, p));
        }
    }

    private static String handle(Accounts accounts, Map<String, String> nonces, String operation, Map<String, String> p) throws Exception {
        Accounts.Account a = accounts.get(p.get("user"));
        if (a == null) {
            return "{\"statusCode\":\"109\",\"message\":\"Invalid user\"}";
        }
        String nonce = p.get("nonce");
        if (nonce == null) {
            if (!a.password.equals(p.get("password"))) {
                return "{\"statusCode\":\"108\",\"message\":\"Invalid password\"}";
            }
            nonce = Long.toHexString(new SecureRandom().nextLong());
            nonces.put(nonce, a.user);
            return "{\"statusCode\":110,\"nonce\":\"" + nonce + "\"}";
        }
        if (!a.user.equals(nonces.remove(nonce)) || !md5(nonce + a.user + a.password).equals(p.get("password"))) {
            return "{\"statusCode\":\"106\",\"message\":\"Invalid nonce or password\"}";
        }
        if (operation.equals("subscribePackage")) {
            String[] pack = find(p.get("packageID"));
            if (pack == null) {
                return "{\"statusCode\":\"114\",\"message\":\"Unknown package\"}";
            }
            if (!accounts.charge(a, new BigDecimal(pack[3]))) {
                return "{\"statusCode\":\"120\",\"message\":\"Insufficient balance\"}";
            }
            String till = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + Long.parseLong(pack[4]) * 86400000L));
            a.data.merge("packages", pack[0] + "," + till, (old, added) -> old + ";" + added);
            return "{\"statusCode\":\"0\",\"subscribedPackageID\":\"" + pack[0] + "\"}";
        }
        StringBuilder data = new StringBuilder();
        if (operation.equals("getAvailablePackages")) {
            for (String[] pack : PACKAGES) {
                append(data, pack, "");
            }
        } else {
            for (String subscription : a.data.getOrDefault("packages", "").split(";")) {
                if (!subscription.isEmpty()) {
                    String[] s = subscription.split(",");
                    append(data, find(s[0]), ",\"validTill\":\"" + s[1] + "\",\"unUsedMin\":\"" + find(s[0])[2] + "\"");
                }
            }
        }
        return "{\"statusCode\":\"0\",\"data\":[" + data + "]}";
    }

    private static String[] find(String packageID) {
        for (String[] pack : PACKAGES) {
            if (pack[0].equals(packageID)) {
                return pack;
            }
        }
        return null;
    }

    private static void append(StringBuilder data, String[] pack, String more) {
        data.append(data.length() > 0 ? "," : "").append(String.format("{\"packageID\":\"%s\",\"packageName\":\"%s\",\"packageMins\":\"%s\","
                + "\"currencySymbol\":\"$\",\"totalPackageValue\":\"%s\",\"validityPeriod\":\"%s\",\"subtitle\":\"%s\",\"thumbnail\":\"\"%s}",
                pack[0], pack[1], pack[2], pack[3], pack[4], pack[5], more));
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
