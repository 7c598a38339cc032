package com.zenvavan.glocomgo.ui.chat;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.shows;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static com.zenvavan.glocomgo.ui.chat.OtherUser.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Group chat jobs on the chat info screen, signed in as alice, with bob and carol on their own connections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class GroupChatTest {

    private Process server;
    private OtherUser bob, carol;
    private ChatActivity chat;
    /**
     * Server session id of the group made by openInfo; the icon file and the deletion check are
     * keyed by it.
     */
    private String session;
    /**
     * The most recent contact picker, kept so that a test can hand its result code and intent back
     * to the screen that asked for it.
     */
    private PickContactsActivity picked;

    @Before
    public void startServer() throws Exception {
        // The server must be up before the OtherUser constructors run, since each one connects and
        // signs in at once.
        server = StartApp.startStandIn();
        bob = new OtherUser("bob@example.com", "bob-secret");
        carol = new OtherUser("carol@example.com", "carol-secret");
    }

    @After
    public void stopServer() throws Exception {
        // The client sockets are closed before the server process is destroyed.
        bob.close();
        carol.close();
        server.destroy();
    }

    @Test
    public void groupMadeFromTheChatTabReachesBobAndIsListed() throws Exception {
        MainActivity main = MainScreen.signedIn();
        MainScreen.tab(main, "Chat").performClick();
        MainScreen.idle(300);
        main.findViewById(R.id.chatListFloatingActionButton).performClick();
        // The chat list's add button starts the picker for a result; Robolectric records it, and
        // pick runs it.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        pick(picker, "Bob Baker", "Carol Chen");
        ((TextView) dialogView().findViewById(R.id.groupNameEditText)).setText("Falcon team");
        tap(dialogView(), main.getString(R.string.create));
        // Robolectric does not pass results between activities, so the picker's result is
        // delivered to the main screen by hand.
        shadowOf(main).receiveResult(picker, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());

        // Bob's connection proves the group reached the server, and it carries the name that was
        // typed.
        JsonObject created = bob.await(o -> "chat_event_group_created".equals(str(o, "event")));
        assertEquals("Falcon team", str(created, "name"));
        // the chat list shows the group
        waitFor(() -> MainScreen.find(layout(main.findViewById(R.id.chatListRecyclerView)), "Falcon team") != null);
    }

    @Test
    public void addingDaveTellsTheGroupAndCountsHim() throws Exception {
        View info = openInfo("Falcon team");
        tap(info, chat.getString(R.string.add_participants));
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        pick(picker, "Dave Diaz");
        shadowOf(chat).receiveResult(picker, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
        JsonObject joined = bob.await(o -> "chat_event_participants_joined".equals(str(o, "event")));
        // The participants field is compared as its serialized JSON text, so both order and
        // quoting must match.
        assertEquals("[\"104\"]", joined.get("participants").toString());
        waitFor(() -> shows(layout(info), chat.getString(R.string.chat_participants) + " (3)"));
        // with four members the group's icon is drawn from four pictures
        java.io.File icon = new java.io.File(chat.getDir(GroupChatIconUtils.INSTANCE.getDirectoryName(), android.content.Context.MODE_PRIVATE), session + ".jpeg");
        waitFor(icon::exists);
    }

    @Test
    public void renameReachesBobAndEmptyNameSendsNothing() throws Exception {
        View info = openInfo("Falcon team");
        // rename taps the current name, so the name given as "from" must be on screen.
        rename(info, "Falcon team", "Falcon squad");
        assertEquals("Falcon squad", str(bob.await(o -> "chat_event_group_renamed".equals(str(o, "event"))), "name"));
        waitFor(() -> shows(layout(info), "Falcon squad"));

        // The empty rename leaves the name as it was, so the next rename taps the same text again.
        rename(info, "Falcon squad", "");
        rename(info, "Falcon squad", "Falcons");
        // the empty name sent nothing: the next rename bob sees is the one after it
        assertEquals("Falcons", str(bob.await(o -> "chat_event_group_renamed".equals(str(o, "event"))), "name"));
    }

    @Test
    public void removingCarolTellsHerAndDropsHerRow() throws Exception {
        View info = openInfo("Falcon team");
        // Tapping a participant's row opens the dialog of actions for that participant; the kick
        // action then asks for confirmation.
        tap(info, "Carol Chen");
        tap(dialogView(), chat.getString(R.string.chat_participant_kick, "Carol Chen"));
        button(DialogInterface.BUTTON_POSITIVE);
        JsonObject told = carol.await(o -> "chat_event_participant_kicked".equals(str(o, "event")));
        // The kick event names the removed user by user id, the same id carol got when she signed
        // in.
        assertEquals(carol.userId, str(told, "participant"));
        waitFor(() -> !shows(layout(info), "Carol Chen"));
    }

    @Test
    public void makingBobAdminShowsHimAsAdmin() throws Exception {
        View info = openInfo("Falcon team");
        tap(info, "Bob Baker");
        tap(dialogView(), chat.getString(R.string.assign_as_admin, "Bob Baker"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(bob.userId, str(bob.await(o -> "chat_event_admin_assigned".equals(str(o, "event"))), "admin"));
        // bob is listed under the admin heading, above the participants
        String participants = chat.getString(R.string.chat_participants) + " (2)";
        // The admin heading comes first, so bob's row appearing before the participants heading in
        // the text list shows him as admin.
        waitFor(() -> MainScreen.texts(layout(info)).indexOf("Bob Baker") < MainScreen.texts(info).indexOf(participants));
    }

    @Test
    public void conferenceFromTheGroupCallsBobAndCarol() throws Exception {
        View info = openInfo("Falcon team");
        tap(info, chat.getString(R.string.start_conference_title));
        button(DialogInterface.BUTTON_POSITIVE);
        // Each user is called on their own connection, and each join event is matched by its num
        // field.
        bob.await(o -> "event_conf_join".equals(str(o, "event")) && "1002".equals(str(o, "num")));
        carol.await(o -> "event_conf_join".equals(str(o, "event")) && "1003".equals(str(o, "num")));
    }

    @Test
    public void leavingTellsBobAndClosesTheChat() throws Exception {
        View info = openInfo("Falcon team");
        tap(info, chat.getString(R.string.leave_group));
        button(DialogInterface.BUTTON_POSITIVE);
        JsonObject left = bob.await(o -> "chat_event_participant_left".equals(str(o, "event")));
        // The leave event names alice by the id in her own profile, not by her extension.
        assertEquals(App.getInstance().profile.getUserId(), str(left, "participant"));
        // After the server confirms, the screen closes itself and shows a toast.
        waitFor(() -> chat.isFinishing());
        assertEquals(chat.getString(R.string.group_left_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingRemovesTheGroup() throws Exception {
        View info = openInfo("Falcon team");
        tap(info, chat.getString(R.string.delete_group));
        button(DialogInterface.BUTTON_POSITIVE);
        // Deletion is checked in the local database: the group row for the session is gone.
        waitFor(() -> App.getInstance().roomDb.getChatDao().getChatBySession(session) == null);
    }

    /** Alice (signed in here) made a group with bob and carol from her other device; its chat info screen, opened from the chat's menu. */
    private View openInfo(String name) throws Exception {
        android.app.Activity login = ChatTesting.signInAlice();
        // The second alice connection only creates the group; try-with-resources closes it before
        // the screen is used.
        try (OtherUser aliceElsewhere = new OtherUser("alice@example.com", "alice-secret")) {
            JsonObject create = new JsonObject();
            JsonArray participants = new JsonArray();
            participants.add(bob.userId);
            participants.add(carol.userId);
            create.add("participants", participants);
            create.addProperty("name", name);
            session = str(aliceElsewhere.request("chat_action_create_group", create), "session_id");
        }
        // The group reaches this app only through the server, so the test waits until its row is
        // in the local database.
        waitFor(() -> App.getInstance().roomDb.getChatDao().getChatBySession(session) != null);
        // The chat intent takes the local row id, so the session id is looked up again here.
        chat = ChatTesting.open(ChatActivity.createChatIntent(login, App.getInstance().roomDb.getChatDao().getChatBySession(session).id));
        ChatViewModel model = new ViewModelProvider(chat).get(ChatViewModel.class);
        waitFor(() -> model.sessionData.getValue() != null && chat.findViewById(R.id.edittext_fragment_chat_message) != null);
        // The info screen opens from the chat screen's menu, as a user would open it.
        shadowOf(chat).clickMenuItem(R.id.chat_info);
        // Carol's row appearing shows that the fragment has loaded its participants, not just been
        // added.
        waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("info") != null
                && shows(layout(chat.getSupportFragmentManager().findFragmentByTag("info").requireView()), "Carol Chen"));
        return chat.getSupportFragmentManager().findFragmentByTag("info").requireView();
    }

    private void rename(View info, String from, String to) throws Exception {
        tap(info, from);
        // The tap on the name has just opened the edit dialog, so it is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_text_edit_fragment_value)).setText(to);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** The contact picker, opened by the intent: the named rows tapped, then its invite button. */
    private void pick(Intent intent, String... names) throws Exception {
        // setup() runs the picker's whole start-up, and the field keeps it for the caller to read
        // its result.
        picked = Robolectric.buildActivity(PickContactsActivity.class, intent).setup().get();
        View root = picked.getWindow().getDecorView();
        for (String name : names) {
            // Contacts load asynchronously, so the test waits for each name before tapping it.
            waitFor(() -> MainScreen.find(layout(root), name) != null);
            tap(root, name);
        }
        picked.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
        MainScreen.idle(300);
    }

    /** Lays the screen out as a device would draw it a moment later (its lists' animations run), so that its lists hold their rows. */
    private View layout(View view) {
        // Runs 100 ms of main-looper time first, so that posted work and list animations finish
        // before the layout pass.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View root = view.getRootView();
        // A fixed 1080 by 4000 pixel size gives the lists room to lay out many rows at once. The
        // given view is returned, not the root, so a call can wrap any argument.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return view;
    }

    /** Taps the text as a finger would: the innermost view around it that takes clicks (or the list row holding it) gets the click. */
    private void tap(View root, String text) throws Exception {
        View view = MainScreen.find(layout(root), text);
        assertNotNull("no " + text + " in " + MainScreen.texts(root), view);
        // Walks from the view holding the text up through its parents until one can take the
        // click.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            // Rows of an AdapterView are clicked through the list's item click, which is what the
            // list's listener receives.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int at = list.getPositionForView(view);
                list.performItemClick(view, at, list.getItemIdAtPosition(at));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
        }
        // If no ancestor takes a click, the loop ends at null and the test fails here with the
        // text's name.
        assertNotNull(text + " takes no tap", view);
        MainScreen.idle(300);
    }

    private static View dialogView() {
        // The dialog shadow tracks the most recently shown dialog; its decor view holds all of the
        // dialog's content.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void button(int which) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // AppCompat and framework alert dialogs are separate classes with their own getButton, so
        // both kinds are handled; any other dialog type fails the cast.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        MainScreen.idle(300);
    }
}
