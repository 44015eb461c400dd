/*
 * Stand-in for the billing server's account endpoints: profile (profilePictureHandler.do), vouchers and
 * credit transfer (api/addFundAPI.jsp), transaction history (api/rechargeHistoryAPINew.jsp), store
 * purchases (api/rechargeByAPI.jsp), the user's DIDs with their forwarding and do-not-disturb
 * (api/didAPI.jsp) and the web pages the app's WebViews post to. Signed requests carry
 * md5(nonce + user + password) with a nonce it handed out. Vouchers come from createVoucher or the system
 * property vouchers=card:amount,...; a user's DIDs are the numbers in the account's data "dids"
 * (comma-separated; the start command's -Daccounts gives them), DID n (from 1) forwards
 * to data "forward.n" and has do-not-disturb when "dnd.n" is true.
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountApi {
    /** Store products: sku, price paid, credit given. */
    static final String[][] PRODUCTS = {{"credit_5", "4.99", "5"}, {"credit_10", "9.99", "10"}, {"credit_20", "19.99", "20"}};
    private static final Map<String, BigDecimal> vouchers = new ConcurrentHashMap<>();

    private final Accounts accounts;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<String> purchaseTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String[]>> ledger = new ConcurrentHashMap<>();

    private AccountApi(Accounts accounts) {
        this.accounts = accounts;
    }

    /** A card that credits its amount once. */
    public static void createVoucher(String cardNo, String amount) {
        vouchers.put(cardNo, new BigDecimal(amount));
    }

    public static void install(BillingServer b) {
        for (String v : System.getProperty("vouchers", "").split(",")) {
            if (v.contains(":")) {
                createVoucher(v.split(":")[0], v.split(":")[1]);
            }
        }
        AccountApi api = new AccountApi(b.accounts);
        b.on("profilePictureHandler.do", api::profile);
        b.on("api/addFundAPI.jsp", api::addFund);
        b.on("api/rechargeHistoryAPINew.jsp", api::history);
        b.on("api/rechargeByAPI.jsp", api::rechargeBy);
        b.on("api/didAPI.jsp", api::dids);
        b.on("payment/paymentView.jsp", p -> api.page(p, ""));
        b.on("rechargecard/RechargeAccount.jsp", p -> api.page(p, "cardNo"));
        b.on("rechargecard/balanceTransfer.jsp", p -> api.page(p, "pinNoToRecharge"));
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private String nonce(String user) {
        String n = UUID.randomUUID().toString().replace("-", "");
        nonces.add(user + "\n" + n);
        return n;
    }

    /** 0 when the nonce was handed out to the user and the digest matches, else the error code. */
    private int check(String user, String nonce, String digest) throws Exception {
        Accounts.Account a = accounts.get(user);
        if (a == null) {
            return 109;
        }
        if (nonce == null || !nonces.remove(user + "\n" + nonce)) {
            return 106;
        }
        return md5(nonce + user + a.password).equals(digest) ? 0 : 108;
    }

    private void record(Accounts.Account a, BigDecimal amount, String gateway, String description, String addedBy) {
        ledger.computeIfAbsent(a.user, u -> new CopyOnWriteArrayList<>()).add(new String[]{
                String.valueOf(System.currentTimeMillis()), description, amount.toPlainString(), gateway, addedBy});
    }

    private String profile(Map<String, String> p) throws Exception {
        String user = p.get("username");
        if ("getNonce".equals(p.get("requesttype"))) {
            return accounts.get(user) == null ? "statusCode=109" : "statusCode=110,nonce=" + nonce(user);
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) {
            return "statusCode=" + code;
        }
        Map<String, String> data = accounts.get(user).data;
        String[] fields = {"name", "emailID", "nationality", "state", "billingAddress", "dateOfBirth"};
        if ("1".equals(p.get("updateData"))) {
            for (String f : fields) {
                data.put(f, p.getOrDefault(f, ""));
            }
            return "statusCode=0";
        }
        StringBuilder reply = new StringBuilder("statusCode=0,\n");
        for (String f : fields) {
            reply.append(f).append('=').append(data.getOrDefault(f, "null")).append("<br>");
        }
        return reply.toString();
    }

    private String addFund(Map<String, String> p) throws Exception {
        String user = p.get("user");
        Accounts.Account a = accounts.get(user);
        if (!p.containsKey("nonce")) {
            return a == null ? "statusCode=109" : "statusCode=110,nonce=" + nonce(user);
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code == 0 && "recharge".equals(p.get("type"))) {
            code = "1".equals(p.get("paymentType")) ? recharge(a, p.get("cardNo")) : 114;
        } else if (code == 0) {
            code = "balanceTransfer".equals(p.get("type")) ? transfer(a, p.get("pinNoToRecharge"), p.get("transferAmount")) : 114;
        }
        return "statusCode=" + code;
    }

    private int recharge(Accounts.Account a, String cardNo) {
        BigDecimal amount = cardNo == null ? null : vouchers.remove(cardNo);
        if (amount == null) {
            return 119;
        }
        accounts.credit(a, amount);
        record(a, amount, "Recharge Card", "Recharge card " + cardNo, a.user);
        return 118;
    }

    private int transfer(Accounts.Account from, String target, String amountText) {
        Accounts.Account to = accounts.get(target);
        if (to == null) {
            return 109;
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText);
        } catch (RuntimeException e) {
            return 114;
        }
        if (amount.signum() <= 0 || to == from) {
            return 114;
        }
        if (!accounts.charge(from, amount)) {
            return 120;
        }
        accounts.credit(to, amount);
        record(from, amount.negate(), "Share-Credit Sent", "Share-Credit to:" + to.user + "/" + amount.toPlainString(), from.user);
        record(to, amount, "Share-Credit Received", "Share-Credit from:" + from.user, from.user);
        return 118;
    }

    private String history(Map<String, String> p) throws Exception {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            return "[{\"nonce\":\"" + nonce(user) + "\"}]";
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) {
            return "[{\"statusCode\":" + code + "}]";
        }
        long from = parseTime(p.get("fromTime"), 0), to = parseTime(p.get("toTime"), Long.MAX_VALUE - 999);
        List<String[]> rows = ledger.getOrDefault(user, new ArrayList<>());
        StringBuilder reply = new StringBuilder("[{\"statusCode\":0}");
        for (int i = rows.size() - 1; i >= 0; i--) {
            String[] r = rows.get(i);
            long time = Long.parseLong(r[0]);
            // the app sends whole seconds
            if (time >= from && time <= to + 999) {
                reply.append(String.format(",{\"time\":%s,\"description\":\"%s\",\"amount\":%s,\"gatewayType\":\"%s\",\"addedBy\":\"%s\"}",
                        r[0], r[1], r[2], r[3], r[4]));
            }
        }
        return reply.append(']').toString();
    }

    private static long parseTime(String s, long otherwise) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private String rechargeBy(Map<String, String> p) throws Exception {
        if ("getPossibleAmount".equals(p.get("paymentType"))) {
            StringBuilder reply = new StringBuilder("sku,amount<br/>");
            for (String[] product : PRODUCTS) {
                reply.append(product[0]).append(',').append(product[1]).append("<br/>");
            }
            return reply.toString();
        }
        if (!"inAppPurchase".equals(p.get("paymentType"))) {
            return "statusCode=114";
        }
        String user = p.get("CustomerID"), token = p.get("Transaction_Ref");
        Accounts.Account a = accounts.get(user);
        if (a == null || token == null) {
            return "statusCode=" + (a == null ? 109 : 105);
        }
        if (!md5(token + user + a.password).equals(p.get("password"))) {
            return "statusCode=108";
        }
        if (!"USD".equals(p.get("Currency"))) {
            return "statusCode=124";
        }
        for (String[] product : PRODUCTS) {
            if (product[0].equals(p.get("productId"))) {
                if (!product[1].equals(p.get("Amount"))) {
                    return "statusCode=123";
                }
                if (!purchaseTokens.add(token)) {
                    return "statusCode=125";
                }
                accounts.credit(a, new BigDecimal(product[2]));
                record(a, new BigDecimal(product[2]), "Google In-App", "In-app purchase " + product[0], user);
                return "0<br/>" + a.balance.setScale(2, RoundingMode.HALF_UP);
            }
        }
        return "statusCode=114";
    }

    private String dids(Map<String, String> p) throws Exception {
        String user = p.get("user");
        Accounts.Account a = accounts.get(user);
        if (!p.containsKey("nonce")) {
            return a == null ? "{\"statusCode\":109}" : "{\"statusCode\":110,\"nonce\":\"" + nonce(user) + "\"}";
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        // 2 lists the DIDs; 6 forwards the DID didNumber to forwardedNumber; 7 sets do-not-disturb on the DID
        // didID (status 0 on, 1 off). 6 and 7 answer with that DID.
        String type = p.getOrDefault("requestType", "");
        if (code == 0 && (!type.matches("[267]") || type.equals("6") && !p.getOrDefault("forwardedNumber", "").matches("\\+?[0-9]{4,15}")
                || type.equals("7") && !p.getOrDefault("status", "").matches("[01]"))) {
            code = 114;
        }
        if (code != 0) {
            return "{\"statusCode\":" + code + "}";
        }
        StringBuilder reply = new StringBuilder("{\"statusCode\":0,\"data\":[");
        String[] numbers = a.data.getOrDefault("dids", "").split(",");
        int found = 0;
        for (int i = 0; i < numbers.length && !numbers[i].isEmpty(); i++) {
            String id = String.valueOf(i + 1);
            if (type.equals("6") && numbers[i].equals(p.get("didNumber"))) {
                a.data.put("forward." + id, p.get("forwardedNumber"));
            } else if (type.equals("7") && id.equals(p.get("didID"))) {
                a.data.put("dnd." + id, String.valueOf(p.get("status").equals("0")));
            } else if (!type.equals("2")) {
                continue;
            }
            reply.append(found++ > 0 ? "," : "").append(String.format(
                    "{\"didID\":\"%s\",\"didOwner\":\"%s\",\"didNumber\":\"%s\",\"forwardedNumber\":\"%s\",\"expireDate\":\"\"}",
                    id, user, numbers[i], a.data.getOrDefault("forward." + id, "")));
        }
        return found == 0 && !type.equals("2") ? "{\"statusCode\":114}" : reply.append("]}").toString();
    }

    /** The web pages: sign in with the posted user and password, do the posted action, show the account. */
    private String page(Map<String, String> p, String action) {
        Accounts.Account a = accounts.check(p.get("username"), p.getOrDefault("password", ""));
        if (a == null) {
            return "<html><body><h3>Invalid login</h3></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body><h3>").append(a.user).append("</h3><p>Balance: ").append(a.balance).append("</p>");
        if (p.containsKey(action)) {
            int code = action.equals("cardNo") ? recharge(a, p.get("cardNo")) : transfer(a, p.get("pinNoToRecharge"), p.get("transferAmount"));
            html.append("<p>").append(code == 118 ? "Done" : "Failed (" + code + ")").append("</p>");
        }
        if (action.isEmpty()) {
            for (String[] r : ledger.getOrDefault(a.user, new ArrayList<>())) {
                html.append("<p>").append(r[1]).append(": ").append(r[2]).append(" USD</p>");
            }
        } else {
            html.append("<form method=\"POST\"><input type=\"hidden\" name=\"username\" value=\"").append(a.user)
                    .append("\"/><input type=\"hidden\" name=\"password\" value=\"").append(a.password).append("\"/><input name=\"")
                    .append(action).append("\"/>").append(action.equals("cardNo") ? "" : "<input name=\"transferAmount\"/>")
                    .append("<input type=\"submit\"/></form>");
        }
        return html.append("</body></html>").toString();
    }
}
