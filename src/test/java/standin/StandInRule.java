package standin;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/** Runs the stand-in servers on free ports for one test and points the app's settings at them. */
public class StandInRule extends ExternalResource {
    public StandIns servers;

    @Override
    protected void before() throws Throwable {
        // Services that earlier tests left running would otherwise hear this test's broadcasts.
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        servers = new StandIns().start(0, 0, 0);
        StunInfo info = SIPProvider.getStunInfo();
        info.billingUrl = "http://127.0.0.1:" + servers.billingPort + "/billing/";
        info.switchHost = "127.0.0.1";
        info.switchPort = servers.switchPort;
        info.topupHost = "127.0.0.1";
        info.topupPort = servers.topupPort;
    }

    @Override
    protected void after() {
        servers.stop();
    }
}
