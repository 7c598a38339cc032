/*
 * Shows the participants of a conference call in a list and lets the user mute, remove or invite
 * them. The conference number and call id arrive as fragment arguments and are read in
 * onActivityCreated. Every lookup goes through findConference, which tries the number first and
 * falls back to the conference tied to the live call. Participant changes arrive as EventBus
 * events on the main thread and refill the adapter, while mute, kick and add-to-call requests are
 * posted as EventBus events. Inviting opens a contact picker for a result, and onActivityResult
 * turns the selection into an add-to-call request.
 */
package app.calls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.snetconnect.mobile6.R;

import app.util.Logger;

import app.chat.Extension;

import app.contacts.PhoneNumberItem;

import java.util.ArrayList;
import java.util.List;

import app.conference.ParticipantAdapter;

import app.contacts4.ContactInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class ConferenceFragment extends Fragment implements
        ParticipantAdapter.ParticipantActionListener, View.OnClickListener {

    public static final String TAG = ConferenceFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private ParticipantAdapter adapter;
    /**
     * Both are filled from the arguments in onActivityCreated. callId stays -1 until then and is
     * set back to -1 once the call disconnects, after which every getCallInfo lookup here is
     * passed -1.
     */
    private String conferenceNumber;
    private int callId = -1;

    /**
     * Resolves the conference in two steps. It looks up conferenceNumber in the contacts store. If
     * that gives null, it asks the SIP service for the call's info, finds the Call with that SIP
     * call id and, only when that Call is a conference, looks up the Call's own conference number.
     * A PjSipException is printed and treated like a missing call, so the result is null when
     * neither step finds a conference.
     */
    private Conference findConference(String conferenceNumber, int callId) {
        Conference conference = App.getInstance().contactsStore.getConferenceByNumber(conferenceNumber);
        Logger.debug(TAG, "conf=" + conference);
        if (conference == null) {
            CallInfo ci = null;
            try {
                ci = App.getInstance().pwService.getCallInfo(callId);
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            if (ci != null) {
                Call call = App.getInstance().presenceStore.getCall(ci.getCallId());
                if (call != null && call.isConference()) {
                    conference = App.getInstance().contactsStore.getConferenceByNumber(call.getConferenceNumber());
                }
            }
        }

        return conference;
    }

    /**
     * Stores the number and call id under the keys that onActivityCreated reads back.
     * onActivityCreated calls getArguments() directly, so the fragment needs arguments set this
     * way.
     */
    public static ConferenceFragment newInstance(String conferenceNumber, int callId) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONFERENCE_NUMBER", conferenceNumber);
        args.putInt("EXTRA_CALL_ID", callId);

        ConferenceFragment fragment = new ConferenceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void onCallStateChanged(CallInfo ci) {
        Logger.debug(TAG, "onCallStateChanged " + ci);

        if (callId != ci.getId()) {
            Logger.warn(TAG, "callId not matching, ignoring...");
            return;
        }

        int state = ci.getInvState();
        int lastStatus = ci.getLastStatus();

        // 6 is the disconnected invite state
        if (state == 6) {
            // callId is cleared before the status check, so later lookups from this fragment no
            // longer reach the ended call.
            callId = -1;
            // Only a last status of 0, 200 or 487 finishes the host activity. Any other status
            // only logs, so a disconnect with status 486, for example, leaves the screen open.
            switch (lastStatus) {
                case 0:
                case 200:
                case 487:
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
                default:
                    Logger.debug(TAG, "Something went wrong!");
                    break;
            }

            // Whatever status ended the call, its entry is dropped from the presence store's call
            // map, which is keyed by the SIP call id string.
            if (App.getInstance().presenceStore.getCalls().containsKey(ci.getCallId())) {
                App.getInstance().presenceStore.getCalls().remove(ci.getCallId());
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // recyclerView must already be set by onCreateView, because the adapter is attached to it
        // a few lines below.
        conferenceNumber = getArguments().getString("EXTRA_CONFERENCE_NUMBER");
        callId = getArguments().getInt("EXTRA_CALL_ID", -1);


        Logger.debug(TAG, "conferenceNumber=" + conferenceNumber + " startedByMe: " + App.getInstance().contactsStore.isStartedByMe(conferenceNumber));

        adapter = new ParticipantAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Participant selection is enabled only when the store reports that this user started the
        // conference.
        adapter.setSelectionEnabled(App.getInstance().contactsStore.isStartedByMe(conferenceNumber));
        adapter.setListener(this);
        Logger.debug(TAG, "dynamic conferences: " + App.getInstance().contactsStore.getDynamicConferences());
        Logger.debug(TAG, "static conferences: " + App.getInstance().contactsStore.getStaticConferences());

        // The list is filled once here and again on each participant or conference-update event.
        // If no conference is found, the list stays empty until one of those events finds it.
        Conference conf = findConference(conferenceNumber, callId);
        if (conf != null) {
            adapter.setParticipants(conf.getParticipants());
        }

        // The isRegistered guard stops a repeated onActivityCreated from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);
        // Handles only request code 1, which onClick uses for the contact picker, and only an OK
        // result, so a cancelled picker does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
            List<ContactInfo> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
            List<PhoneNumberItem> numbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");


            Logger.debug(TAG, "extensions=" + extensions + " contacts=" + contacts);

            // Extensions, contact numbers and formatted phone numbers are merged into one invite
            // list in that order, and a missing extra is skipped. For example, two extensions plus
            // one number give three invites.
            List<String> invites = new ArrayList<>();
            if (extensions != null) {
                for (Extension extension : extensions) {
                    invites.add(extension.getExtension());
                }
            }

            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    invites.add(contact.getNumber());
                }
            }

            if (numbers != null) {
                for (PhoneNumberItem number : numbers) {
                    invites.add(number.getFormattedNumber());
                }
            }
            Logger.debug(TAG, "onActivityResult confnum is " + conferenceNumber + "getCallIDS: " + App.getInstance().presenceStore.getCallIds());
            String callConfId = null;
            // The session id comes first from the presence store's number-to-id map, then from the
            // Call behind the current callId. If neither gives an id, a toast reports the call as
            // not found and nothing is posted.
            if (App.getInstance().presenceStore.getCallIds().containsKey(conferenceNumber)) {
                callConfId = (String) App.getInstance().presenceStore.getCallIds().get(conferenceNumber);
            }
            if (callConfId == null) {
                CallInfo ci = null;

                try {
                    ci = App.getInstance().pwService.getCallInfo(callId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }

                if (ci != null) {
                    Call call = App.getInstance().presenceStore.getCall(ci.getCallId());
                    if (call != null) {
                        callConfId = call.getId();
                    }
                }

            }

            if (callConfId != null) {
                PwEvents.AddToCall ev = new PwEvents.AddToCall(callConfId);
                ev.setParticipantNumbers(new ArrayList<>(invites));
                EventBus.getDefault().post(ev);
            } else {
                Toast.makeText(getContext(), R.string.call_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_call_conference, container, false);

        // recyclerView is kept for onActivityCreated, which attaches the adapter. Clicks on the
        // invite button are handled in onClick.
        recyclerView = view.findViewById(R.id.fragment_call_conference_recycler);

        view.findViewById(R.id.fragment_call_conference_invite).setOnClickListener(this);

        return view;
    }

    @Override
    public void onItemAction(View view, int position, final Conference.Participant participant, boolean isModerator) {
        PopupMenu popup = new PopupMenu(getContext(), view);

        Conference conf = findConference(conferenceNumber, callId);
        String confId = conf != null ? conf.getId() : "";

        String unmuteS = getString(R.string.unmute);
        String muteS = getString(R.string.mute);
        String removeS = getString(R.string.remove);

        // The label follows the current mute state and the click posts the opposite. A muted
        // participant therefore shows the unmute label and sends muted=false.
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, participant.isMuted() ? unmuteS : muteS);
        if (isModerator) {
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, removeS);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 0: { // mute
                        PwEvents.MuteParticipant mute = new PwEvents.MuteParticipant();
                        mute.setSessionId(confId);
                        mute.setParticipantNumber(participant.getId());
                        mute.setMuted(!participant.isMuted());
                        EventBus.getDefault().post(mute);
                        return true;
                    }

                    case 1: { // remove
                        // The remove branch also requires isModerator. Without it, the click falls
                        // through to return false and is left unhandled.
                        if (isModerator) {
                            PwEvents.KickParticipant kick = new PwEvents.KickParticipant();
                            kick.setSessionId(confId);
                            kick.setParticipantNumber(participant.getId());
                            EventBus.getDefault().post(kick);
                            return true;
                        }
                        break;
                    }
                }

                return false;
            }
        });

        popup.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the register in onActivityCreated, so events stop reaching this fragment once
        // it leaves its activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_call_conference_invite:
                ArrayList<String> invites = new ArrayList<>();
                ArrayList<String> excludes = new ArrayList<>();

                // The conference number is the fallback invite. When a conference is found, it is
                // replaced by the numbers of the current participants, so the picker starts with
                // them.
                invites.add(conferenceNumber);

                Conference conf = findConference(conferenceNumber, callId);


                if (conf != null) {
                    invites.clear();
                    for (Conference.Participant participant : conf.getParticipants()) {
                        invites.add(participant.getNumber());
                    }
                }

                OngoingCallActivity.skipTabRefresh = true;

                // Request code 1 routes the picker's result to onActivityResult; the excludes list
                // is passed empty.
                startActivityForResult(PickContactsActivity.newConferenceIntent(
                        getContext(),
                        invites,
                        excludes,
                        conferenceNumber,
                        callId,
                        false),
                        1);
                break;
        }
    }

    /**
     * Both subscribers ignore the event's contents and look up the conference again. Any such
     * event therefore refreshes this list from the store, even one about another conference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceParticipantEvent ev) {
        Logger.debug(TAG, "onEvent " + ev);

        Conference conf = findConference(conferenceNumber, callId);
        Logger.debug(TAG, "conf=" + conf);
        if (conf != null) {
            adapter.setParticipants(conf.getParticipants());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ConferenceUpdatedByNumber ev) {
        Logger.debug(TAG, "CONF onEvent " + ev);

        Conference conf = findConference(conferenceNumber, callId);
        Logger.debug(TAG, "CONF conf=" + conf);
        if (conf != null) {
            adapter.setParticipants(conf.getParticipants());
        }
    }
}
