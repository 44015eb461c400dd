/*
 * Starts the operator's stand-in servers in one process, sharing one account store:
 * the billing web server, the SIP switch and the mobile top-up server. Arguments: [user:password:balance ...]
 * to seed accounts. Ports come from the system properties billingPort (8080), switchPort (5060) and topupPort (9090).
 */
package standin;

public class StandIns {
    public final Accounts accounts = new Accounts();
    public final BillingServer billing = new BillingServer(accounts);
    public final SwitchServer switchServer = new SwitchServer(accounts);
    public final TopUpServer topup = new TopUpServer(accounts);
    public int billingPort;
    public int switchPort;
    public int topupPort;

    public StandIns start(int billingPort, int switchPort, int topupPort) throws Exception {
        ImApi.install(billing);
        SignupApi.install(billing);
        RatesApi.install(billing);
        PackagesApi.install(billing);
        AccountApi.install(billing);
        SmsApi.install(billing, switchServer);
        this.billingPort = billing.start(billingPort);
        this.switchPort = switchServer.start(switchPort);
        this.topupPort = topup.start(topupPort);
        return this;
    }

    public void stop() {
        billing.stop();
        switchServer.stop();
        topup.stop();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = new StandIns().start(Integer.getInteger("billingPort", 8080), Integer.getInteger("switchPort", 5060), Integer.getInteger("topupPort", 9090));
        for (String arg : args) {
            String[] a = arg.split(":");
            s.accounts.create(a[0], a[1], a[2]);
        }
        System.out.println("stand-ins: billing http://127.0.0.1:" + s.billingPort + "/billing/, switch sip:127.0.0.1:" + s.switchPort + " (UDP), top-up 127.0.0.1:" + s.topupPort);
    }
}
