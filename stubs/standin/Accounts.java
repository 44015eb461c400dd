/*
 * Stand-in for the operator's account database, shared by the billing, switch and top-up stand-ins
 * when they run in one process (StandIns). Accounts are kept in memory.
 */
package standin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
    public static class Account {
        public final String user;
        public volatile String password;
        public volatile BigDecimal balance;
        /** Whatever else a stand-in keeps per account (profile fields, caller ID, ...). */
        public final Map<String, String> data = new ConcurrentHashMap<>();

        Account(String user, String password, BigDecimal balance) {
            this.user = user;
            this.password = password;
            this.balance = balance;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public Account create(String user, String password, String balance) {
        Account a = new Account(user, password, new BigDecimal(balance));
        accounts.put(user, a);
        return a;
    }

    public Account get(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** The account when the password is right, else null. */
    public Account check(String user, String password) {
        Account a = get(user);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** Takes amount off the balance when it covers it; false otherwise. */
    public synchronized boolean charge(Account a, BigDecimal amount) {
        if (a.balance.compareTo(amount) < 0) {
            return false;
        }
        a.balance = a.balance.subtract(amount);
        return true;
    }

    public synchronized void credit(Account a, BigDecimal amount) {
        a.balance = a.balance.add(amount);
    }
}
