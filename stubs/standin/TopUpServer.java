/*
 * Stand-in for the operator's mobile top-up server: TCP with topup.CMessage's framing (2-byte type,
 * 2-byte length that counts the 4-byte header, then attributes: 2-byte type, 2-byte length, value;
 * every value a string). A session: the server sends a login challenge (271), the client answers
 * md5(challenge + user + password) (0x110), checked against the shared Accounts; then it answers
 * the country list with a new challenge (522), operators (0x10B -> 523), amounts (0x112 -> 530),
 * the price of an amount (0x10C -> 524), top-ups charged to the account (0x10D -> 525, kept in its
 * own records), the status of its records (0x10E -> 526), and ends the session on logout (0x111).
 */
package standin;

import com.elvalio.itelmobiledialer.topup.CMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TopUpServer {
    // attribute types
    private static final int USER = 1, PASSWORD = 2, COUNTRY_ID = 3, COUNTRY_NAME = 4, OPERATOR_ID = 5, OPERATOR_NAME = 6,
            AMOUNT = 7, MOBILE_NO = 8, TOP_UP_ID = 9, STATUS_ID = 10, STATUS_MESSAGE = 11;
    private static final String[][] COUNTRIES = {{"880", "Bangladesh"}, {"91", "India"}};
    /** operatorId, countryId, name, price of one unit in the account's currency, amounts */
    private static final String[][] OPERATORS = {
            {"1", "880", "Mobi One", "0.012", "100,200,500"},
            {"2", "880", "Mobi Two", "0.012", "50,100"},
            {"3", "91", "Tel Three", "0.013", "100,250,500"},
    };

    private final Accounts accounts;
    /** top-up id -> user, status id (1 done, 4 refused), message */
    private final Map<String, String[]> records = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private ServerSocket server;

    public TopUpServer(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Starts on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> session(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String challenge = Long.toHexString(new SecureRandom().nextLong());
            send(out, 271, PASSWORD, challenge);
            Accounts.Account account = null;
            while (true) {
                byte[] message = new byte[CMessage.MAX_MSG_LENGTH];
                in.readFully(message, 0, 4);
                in.readFully(message, 4, CMessage.getMessageLength(message) - 4);
                Map<Integer, List<String>> a = attributes(message);
                int type = CMessage.getMessageType(message);
                if (account == null && type != 0x110) {
                    return;
                }
                switch (type) {
                    case 0x110:
                        account = accounts.get(first(a, USER));
                        if (account == null || !PackagesApi.md5(challenge + account.user + account.password).equals(first(a, PASSWORD))) {
                            send(out, 514);
                            return;
                        }
                        challenge = Long.toHexString(new SecureRandom().nextLong());
                        List<Object> countries = new ArrayList<>(Arrays.asList(PASSWORD, challenge));
                        for (String[] c : COUNTRIES) {
                            countries.addAll(Arrays.asList(COUNTRY_ID, c[0], COUNTRY_NAME, c[1]));
                        }
                        send(out, 522, countries.toArray());
                        break;
                    case 0x10B:
                        List<Object> operators = new ArrayList<>();
                        for (String[] o : OPERATORS) {
                            if (o[1].equals(first(a, COUNTRY_ID))) {
                                operators.addAll(Arrays.asList(OPERATOR_ID, o[0], OPERATOR_NAME, o[2]));
                            }
                        }
                        send(out, 523, operators.toArray());
                        break;
                    case 0x112:
                        List<Object> amounts = new ArrayList<>();
                        String[] operator = operator(first(a, OPERATOR_ID));
                        for (String amount : operator == null ? new String[0] : operator[4].split(",")) {
                            amounts.addAll(Arrays.asList(AMOUNT, amount));
                        }
                        send(out, 530, amounts.toArray());
                        break;
                    case 0x10C:
                        BigDecimal price = price(operator(first(a, OPERATOR_ID)), first(a, AMOUNT));
                        send(out, 524, AMOUNT, price == null ? "" : price.toPlainString());
                        break;
                    case 0x10D:
                        send(out, 525, topUp(account, a));
                        break;
                    case 0x10E:
                        List<Object> statuses = new ArrayList<>();
                        for (String id : a.getOrDefault(TOP_UP_ID, List.of())) {
                            String[] r = records.get(id);
                            if (r != null && r[0].equals(account.user)) {
                                statuses.addAll(Arrays.asList(TOP_UP_ID, id, STATUS_ID, r[1], STATUS_MESSAGE, r[2]));
                            }
                        }
                        send(out, 526, statuses.toArray());
                        break;
                    default:
                        // logout (0x111) or anything unknown ends the session
                        return;
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private Object[] topUp(Accounts.Account account, Map<Integer, List<String>> a) {
        String[] operator = operator(first(a, OPERATOR_ID));
        String number = first(a, MOBILE_NO);
        BigDecimal price = operator != null && operator[1].equals(first(a, COUNTRY_ID)) ? price(operator, first(a, AMOUNT)) : null;
        String status = "4", message;
        if (price == null) {
            message = "Invalid operator or amount";
        } else if (number == null || !number.matches("\\+?[0-9]{6,15}")) {
            message = "Invalid mobile number";
        } else if (!accounts.charge(account, price)) {
            message = "Insufficient balance";
        } else {
            status = "1";
            message = "Top-up of " + first(a, AMOUNT) + " to " + number + " done, " + price.toPlainString() + " charged";
        }
        String id = String.valueOf(nextId.getAndIncrement());
        records.put(id, new String[]{account.user, status, message});
        return new Object[]{TOP_UP_ID, id, STATUS_ID, status, STATUS_MESSAGE, message};
    }

    private static String[] operator(String id) {
        for (String[] o : OPERATORS) {
            if (o[0].equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The amount's price in the account's currency, or null when the operator does not offer it. */
    private static BigDecimal price(String[] operator, String amount) {
        if (operator == null || !Arrays.asList(operator[4].split(",")).contains(amount)) {
            return null;
        }
        return new BigDecimal(amount).multiply(new BigDecimal(operator[3])).setScale(2, RoundingMode.HALF_UP);
    }

    private static String first(Map<Integer, List<String>> a, int type) {
        List<String> values = a.get(type);
        return values == null ? null : values.get(0);
    }

    private static Map<Integer, List<String>> attributes(byte[] message) {
        Map<Integer, List<String>> a = new ConcurrentHashMap<>();
        for (int at = 4; at + 4 <= CMessage.getMessageLength(message); at += 4 + CMessage.twoBytesToInt(message, at + 2)) {
            a.computeIfAbsent(CMessage.twoBytesToInt(message, at), k -> new ArrayList<>())
                    .add(new String(message, at + 4, CMessage.twoBytesToInt(message, at + 2), StandardCharsets.ISO_8859_1));
        }
        return a;
    }

    /** Attributes as type, value, type, value, ... */
    private static void send(OutputStream out, int type, Object... attributes) throws IOException {
        CMessage message = new CMessage(type);
        message.prepareMessage();
        for (int i = 0; i < attributes.length; i += 2) {
            message.addAttribute((Integer) attributes[i], String.valueOf(attributes[i + 1]));
        }
        out.write(CMessage.trimMessage(message.getMessage()));
    }
}
