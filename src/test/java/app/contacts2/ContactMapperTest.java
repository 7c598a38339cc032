/*
 * Tests the Kotlin phone-book mapping and fetch functions from Java. toContact is called directly.
 * fetchSolsaBexContacts is a suspend function, so the fetch helper runs it inside runBlocking and
 * passes along the coroutine's continuation. Lambdas stand in for the API, whose last parameter is
 * that continuation. sneaky lets a checked IOException cross lambda bodies whose Java types
 * declare none, so it reaches the test the way a network failure would.
 */
package app.contacts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.SolsaBexApi;
import app.phonebook.ContactEntry;
import app.phonebook.PhoneEntry;
import app.phonebook.SolsaBex;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import solsabex.SolsaBexContact;
import solsabex.SolsaBexContactNumber;
import solsabex.SolsaBexContactWithNumbers;

/** The phone book's records from the server mapped to the app's contacts (ContactMapper). */
public class ContactMapperTest {

    @Test
    public void serverRecordBecomesContactWithItsKnownNumbers() {
        // One entry with id 7 and three phones of types mobile, pager and fax, mapped as a
        // personal contact.
        SolsaBexContactWithNumbers c = ContactMapperKt.toContact(new ContactEntry(7, "Erin", "J", "Evans", "erin@home.example",
                "Home", Arrays.asList(new PhoneEntry("mobile", "+1555"), new PhoneEntry("pager", "+1666"),
                new PhoneEntry("fax", "+1777"))), SolsaBexContact.ContactType.PERSONAL);
        // The full name joins first, middle and last with single spaces. Id, email and the "Home"
        // field are carried over unchanged.
        assertEquals(new SolsaBexContact(7, SolsaBexContact.ContactType.PERSONAL, "Erin J Evans", "erin@home.example", "Home"),
                c.getContact());
        // a header row first, then the numbers of known types in the server's order (the pager number is dropped)
        assertEquals(Arrays.asList(
                new SolsaBexContactNumber(7, SolsaBexContactNumber.NumberType.PHANTOM, ""),
                new SolsaBexContactNumber(7, SolsaBexContactNumber.NumberType.MOBILE, "+1555"),
                new SolsaBexContactNumber(7, SolsaBexContactNumber.NumberType.FAX, "+1777")), c.getNumbers());
        // no middle name (empty or blank): first and last name only
        assertEquals("Front Desk", ContactMapperKt.toContact(new ContactEntry(1, "Front", " ", "Desk", null, null,
                Collections.emptyList()), SolsaBexContact.ContactType.GLOBAL).getContact().getFullName());
        assertEquals("Grace Hopper", ContactMapperKt.toContact(new ContactEntry(2, "Grace", "", "Hopper", null, null,
                Collections.emptyList()), SolsaBexContact.ContactType.GLOBAL).getContact().getFullName());
    }

    @Test
    public void fetchAsksFromTheSyncMarkAndListsGlobalBeforePersonal() throws Exception {
        List<String> starts = new ArrayList<>();
        // The fake answer holds one entry in each of its two lists. The result must list the first
        // as GLOBAL and the second as PERSONAL, in that order.
        SolsaBex answer = new SolsaBex(
                Collections.singletonList(new ContactEntry(1, "Grace", null, "Hopper", null, null, Collections.emptyList())),
                Collections.singletonList(new ContactEntry(100001, "Erin", null, "Evans", null, null, Collections.emptyList())));
        // The fake API records the user, password, format and start of each call, joined with
        // slashes, and returns the same answer every time.
        SolsaBexApi api = (user, password, format, start, continuation) -> {
            starts.add(user + "/" + password + "/" + format + "/" + start);
            return answer;
        };
        List<SolsaBexContactWithNumbers> first = fetch(api, 0);
        assertEquals(Arrays.asList(SolsaBexContact.ContactType.GLOBAL, SolsaBexContact.ContactType.PERSONAL),
                Arrays.asList(first.get(0).getContact().getContactType(), first.get(1).getContact().getContactType()));
        // A second fetch with a nonzero mark must pass that mark on as the start.
        fetch(api, 1700000000L);
        // the first sync asks for everything (an empty start), later ones from the stored mark
        assertEquals(Arrays.asList("alice@example.com/alice-secret/json/", "alice@example.com/alice-secret/json/1700000000"), starts);
    }

    @Test
    public void failedFetchIsNoNetworkOrUnreachable() throws Exception {
        try {
            // The IOException is thrown from inside the API call, so it reaches
            // fetchSolsaBexContacts as a real network failure would.
            fetch((u, p, f, s, c) -> {
                throw ContactMapperTest.<RuntimeException>sneaky(new IOException("down"));
            }, 0);
            fail("an I/O failure is not reported as such");
        } catch (IOException expected) {
            // the repository reads this as NO_NETWORK
        }
        // any other failure (e.g. an answer that doesn't parse) gives null: SERVICE_IS_UNREACHABLE
        assertNull(fetch((u, p, f, s, c) -> {
            // Any non-I/O exception from the API must come back as a null result rather than being
            // thrown.
            throw new IllegalStateException("bad answer");
        }, 0));
    }

    /**
     * runBlocking blocks the test thread until the suspend call finishes. The cast turns Java's
     * untyped continuation into the type the call expects. A caught IOException is rethrown
     * unchecked, because the lambda may throw none; runBlocking then passes it to the caller,
     * whose throws Exception lets tests catch it.
     */
    private static List<SolsaBexContactWithNumbers> fetch(SolsaBexApi api, long since) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            try {
                return ContactMapper.fetchSolsaBexContacts(api, "alice@example.com", "alice-secret", since,
                        (Continuation<? super List<SolsaBexContactWithNumbers>>) continuation);
            } catch (IOException e) {
                throw ContactMapperTest.<RuntimeException>sneaky(e);
            }
        });
    }

    /** Throws a checked exception where Kotlin's signatures declare none (as Kotlin code may). */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        // The cast to E is erased and checks nothing at run time, so the original exception is
        // thrown unchanged whatever E is.
        throw (E) e;
    }
}
