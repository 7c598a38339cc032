/*
 * A Robolectric test of SRV failover. It fills a dnsjava cache with three SRV records for one
 * service name at priorities 0, 1 and 2 and installs it as the default lookup cache. The first
 * record points at a port that was just freed; the other two point at sockets listening on
 * loopback. Failover.resolveSrvRecords must return the priority-1 record with its connected
 * socket. The test then waits up to five seconds for threads named "test-localhost…" or
 * "closing-…" to end, and fails if any remain.
 */
package failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

import java.net.ServerSocket;

import javax.net.ssl.SSLSocket;

import kotlin.Pair;

/** Sign-in by domain: the SRV records are tried at once and the first server in their order that answers is used. */
@RunWith(RobolectricTestRunner.class)
public class FailoverTest {

    @Test
    public void theFirstServerThatAnswersIsUsedAndNoTestThreadIsLeftRunning() throws Exception {
        try (ServerSocket second = new ServerSocket(0); ServerSocket third = new ServerSocket(0)) {
            int closedPort;
            // The socket is bound to get a free port and closed at once, so connecting to that
            // port is refused.
            try (ServerSocket gone = new ServerSocket(0)) {
                closedPort = gone.getLocalPort();
            }
            Name service = Name.fromString("_pwproxy._tcp.failover.test.");
            Name target = Name.fromString("localhost.");
            Cache cache = new Cache(DClass.IN);
            // Lower SRV priority is preferred, so this record is first in order but cannot answer.
            cache.addRecord(new SRVRecord(service, DClass.IN, 3600, 0, 0, closedPort, target), Credibility.AUTH_ANSWER);
            cache.addRecord(new SRVRecord(service, DClass.IN, 3600, 1, 0, second.getLocalPort(), target), Credibility.AUTH_ANSWER);
            cache.addRecord(new SRVRecord(service, DClass.IN, 3600, 2, 0, third.getLocalPort(), target), Credibility.AUTH_ANSWER);
            // Lookup then answers the service name from this cache instead of asking DNS.
            Lookup.setDefaultCache(cache, DClass.IN);
            try {
                Pair<SRVRecord, SSLSocket> found = new Failover().resolveSrvRecords("failover.test", App.getInstance().profile, null);
                assertEquals(second.getLocalPort(), found.getFirst().getPort());
                // Closes the returned connection; otherwise a thread serving it could keep the
                // thread check below from passing.
                found.getSecond().close();
            } finally {
                // Installs an empty cache afterwards so these records do not reach other tests in
                // the same JVM.
                Lookup.setDefaultCache(new Cache(DClass.IN), DClass.IN);
            }
        }
        long end = System.currentTimeMillis() + 5000;
        while (testThreadsRunning() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("a connection test thread is still running", !testThreadsRunning());
    }

    private static boolean testThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("test-localhost") || thread.getName().startsWith("closing-")) return true;
        }
        return false;
    }
}
