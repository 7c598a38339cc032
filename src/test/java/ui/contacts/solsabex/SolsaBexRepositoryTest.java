/*
 * Checks the phone book store from two sides. The first test runs a separate server process, signs
 * in through LoginActivity against it, reaches the repository through the App singleton's pjsip
 * manager and refreshes it, then reads the result straight from the Room DAO. The second test
 * skips the server, fills the same DAO by hand and runs dialer searches against it. Both compare
 * through found, which turns rows into sorted "name number" strings and drops rows with an empty
 * number, so neither row order nor duplicate rows can fail a check.
 */
package ui.contacts.solsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import solsabex.SolsaBexContact;
import solsabex.SolsaBexContactForDialerSearch;
import solsabex.SolsaBexContactNumber;
import solsabex.SolsaBexContactWithNumbers;
import solsabex.SolsaBexDao;

/** The company's phone book: fetched from the server into the app's store, and searched there. */
@RunWith(RobolectricTestRunner.class)
public class SolsaBexRepositoryTest {

    @Test
    public void refreshFetchesThePhoneBookFromTheServer() throws Exception {
        // The server runs as its own process, so the finally block must destroy it even when an
        // assertion fails, or it would outlive the test.
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Signs in against the local address with fixed credentials; a null Intent means no
            // screen followed the sign-in, and the test stops there.
            Intent next = StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret");
            assertNotNull("sign-in opened no screen", next);
            // initNotificationHelper has to run before getNotificationHelper, which is where the
            // repository is taken from.
            App.getInstance().pjsipManager.initNotificationHelper();
            SolsaBexRepositoryContract repository = App.getInstance().pjsipManager.getNotificationHelper().getPhoneBookRepository();

            // refreshSolsaBexContacts is a suspend function: runBlocking hands the lambda a
            // continuation c to pass on and blocks the test thread until the refresh returns its
            // status.
            assertEquals(SolsaBexRepositoryContract.RefreshStatus.SUCCESS,
                    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.refreshSolsaBexContacts(c)));
            // the company's contacts and alice's own, with their numbers
            assertEquals(new TreeSet<>(Arrays.asList("Erin J Evans +15553000001", "Front Desk +15550100000",
                    "Front Desk +15550100009", "Grace Hopper +15552000001")), found(dao(), ""));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void searchFindsPartOfANameOrTheStartOfANumberOrEmail() throws Exception {
        SolsaBexDao dao = dao();
        // Three GLOBAL contacts: two built by contact(), each with a WORK number, and Grace Field
        // with no number rows at all.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> dao.insertContactsWithNumbers(Arrays.asList(
                contact(1, "Grace Hopper", "grace@supplier.example", "+15552000001"),
                contact(2, "Front Desk", null, "+15550100000"),
                new SolsaBexContactWithNumbers(new SolsaBexContact(3, SolsaBexContact.ContactType.GLOBAL, "Grace Field", null, ""),
                        Collections.emptyList())), c));

        // "HOP" finds "Hopper", so a name matches by a part of it in any letter case.
        assertEquals(new TreeSet<>(Collections.singletonList("Grace Hopper +15552000001")), found(dao, "HOP"));
        // a contact without numbers is left out
        assertEquals(new TreeSet<>(Collections.singletonList("Grace Hopper +15552000001")), found(dao, "Grace"));
        // "+1555010" is the start of +15550100000 and of no other number here, so only Front Desk
        // is found.
        assertEquals(new TreeSet<>(Collections.singletonList("Front Desk +15550100000")), found(dao, "+1555010"));
        assertEquals(new TreeSet<>(Collections.singletonList("Grace Hopper +15552000001")), found(dao, "grace@"));
        // a number or email is matched from its start only
        assertEquals(new TreeSet<>(), found(dao, "0100000"));
    }

    private static SolsaBexDao dao() {
        return App.getInstance().getRoomDb().getContactDao();
    }

    /**
     * Gives each contact two numbers: a PHANTOM one with empty text and a WORK one with the given
     * number. Because found drops the empty one, contact(2, "Front Desk", null, "+15550100000")
     * shows up once, as "Front Desk +15550100000".
     */
    private static SolsaBexContactWithNumbers contact(long id, String name, String email, String number) {
        return new SolsaBexContactWithNumbers(new SolsaBexContact(id, SolsaBexContact.ContactType.GLOBAL, name, email, ""),
                Arrays.asList(new SolsaBexContactNumber(id, SolsaBexContactNumber.NumberType.PHANTOM, ""),
                        new SolsaBexContactNumber(id, SolsaBexContactNumber.NumberType.WORK, number)));
    }

    /** "name number" of each numbered match, as the dialer's search lists them. */
    private static TreeSet<String> found(SolsaBexDao dao, String query) throws Exception {
        List<SolsaBexContactForDialerSearch> rows = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> dao.searchContactsForDialer(query, c));
        TreeSet<String> out = new TreeSet<>();
        // Rows whose number is empty are skipped, which also keeps PHANTOM numbers out of every
        // expected set.
        for (SolsaBexContactForDialerSearch row : rows) if (!row.getNumber().isEmpty()) out.add(row.getFullName() + " " + row.getNumber());
        return out;
    }
}
