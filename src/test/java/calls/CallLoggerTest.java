/*
 * Checks what CallLogger.logCall writes to the Room database's call log for finished calls. Each
 * call is built by ended, logged with a direction code, and read back through logged, which polls
 * getLastRecent because the write happens on another thread. The profile settings and the
 * CALLER_ID_NUMBER preference are set first, since they decide whether anything is written and how
 * the dialled number is cleaned.
 */
package calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.RobolectricTestRunner;

import java.util.Objects;

import app.chat.Recent;

/** What a finished call leaves in the app's own call log (when the server does not keep the history). */
@RunWith(RobolectricTestRunner.class)
public class CallLoggerTest {

    /**
     * Builds a disconnected call with status 200; apart from the remote address, only the incoming
     * flag changes between calls.
     */
    private static CallInfo ended(String remote, boolean incoming) {
        return new CallInfo(0, 0, "c", "<sip:1001@pbx>", "<sip:1001@pbx>", remote, remote, CallInfo.STATE_DISCONNECTED,
                200, "Normal call clearing", incoming, false, false, 0, 0, 0, -1);
    }

    /** The newest call log entry once it is the one for this number (the log is written on the disk thread). */
    private static Recent logged(String number) throws InterruptedException {
        // Polls every 20 ms for up to 5 s; the loop has no exit other than return or fail, which
        // throws.
        for (long until = System.currentTimeMillis() + 5_000; ; Thread.sleep(20)) {
            Recent last = App.roomDb.getSmsDao().getLastRecent();
            // Matching on the number keeps an older newest entry from passing as the one just
            // logged.
            if (last != null && Objects.equals(last.getNumber(), number)) return last;
            if (System.currentTimeMillis() > until) fail("no call log entry for " + number + ", last: " + last);
        }
    }

    @Test
    public void callsAreLoggedWithoutTheCallerIdPrefixAndWithTheirDirection() throws Exception {
        App.getInstance().profile.setCmdCidList("*99").setCallHistoryEnabled(false);
        App.getInstance().prefs.edit().putString("CALLER_ID_NUMBER", "5550100").apply();
        CallLogger log = CallLogger.getInstance();

        // With prefix *99 and caller ID 5550100 set above, *99*5550100*1002 is expected to be
        // stored as 1002; the direction passed, 1, is expected back unchanged.
        log.logCall(ended("<sip:*99*5550100*1002@pbx>", false), 1);  // dialled with a chosen caller ID
        assertEquals(1, logged("1002").getDirection());

        log.logCall(ended("\"Carol Chen\" <sip:1003@pbx>", true), 2); // missed
        Recent missed = logged("1003");
        assertEquals("Carol Chen", missed.getName());
        assertEquals(2, missed.getDirection());

        App.getInstance().profile.setCallHistoryEnabled(true); // the server keeps the history: nothing is logged here
        log.logCall(ended("<sip:1004@pbx>", false), 1);
        // Nothing can be awaited here, so a fixed pause gives the disk thread time to write before
        // checking that 1003 is still the newest entry.
        Thread.sleep(300);
        assertEquals("1003", App.roomDb.getSmsDao().getLastRecent().getNumber());
    }
}
