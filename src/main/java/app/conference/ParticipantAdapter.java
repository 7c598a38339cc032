/*
 * Binds conference participants to rows showing a name, a number or status text, an avatar, a mute
 * icon and a more button. setParticipants and setSelectionEnabled rebind every row. setInteractive
 * takes effect on the next bind, and the listener is read when a click happens. In interactive
 * mode the more button passes the participant, its position and the selection flag to the
 * listener.
 */
package app.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import calls.CallDisplayInfo;

public class ParticipantAdapter extends RecyclerView.Adapter {
    private List<Conference.Participant> participants = new ArrayList<>();
    private boolean selectionEnabled;

    private ParticipantActionListener listener;
    private boolean interactive = true;
    private LayoutInflater inflater;

    public ParticipantAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // onCreateViewHolder always creates a ParticipantViewHolder, so this cast holds. The
        // avatar is refreshed as the row is recycled.
        var pvh = (ParticipantAdapter.ParticipantViewHolder)holder;
        if (pvh.avatarView != null) {
            pvh.avatarView.refreshAvatar();
        }
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setListener(ParticipantActionListener listener) {
        this.listener = listener;
    }

    public void setParticipants(List<Conference.Participant> participants) {
        this.participants = participants;
        notifyDataSetChanged();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null list or a null participant skips binding, so the row keeps whatever it showed
        // last.
        if (participants != null) {
            final Conference.Participant participant = participants.get(position);

            if (participant != null) {
                // Built from the raw name and number, and supplies the shown name, the shown
                // number and the contact uri.
                CallDisplayInfo cdi = new CallDisplayInfo(participant.getName(), participant.getNumber());
                var pvh = (ParticipantViewHolder)holder;
                pvh.nameView.setText(cdi.getDisplayName());
                pvh.numberView.setText(cdi.getDisplayNumber());
                pvh.avatarView.setLetter(cdi.getDisplayName());
                // The user's own extension shows the profile avatar; every other participant uses
                // the contact uri.
                if(participant.getNumber().equals(App.getInstance().profile.getExtension())){
                    pvh.avatarView.setAvatarUrl(App.getInstance().profile.getAvatarFileName());
                }else{
                    pvh.avatarView.setUri(cdi.getContactUri());
                }


                // Showing the same text twice is avoided, e.g. when both read 101.
                if (Objects.equals(cdi.getDisplayName(), cdi.getDisplayNumber())) {
                    pvh.numberView.setVisibility(View.GONE);
                } else {
                    pvh.numberView.setVisibility(View.VISIBLE);
                }

                // statuses other than 0 and 4 replace the number with the status text
                if (participant.getStatus() != 0) {
                    if (participant.getStatus() != 4) {
                        // Shown again even when the name matched the number above, so the status
                        // text is always visible.
                        pvh.numberView.setVisibility(View.VISIBLE);
                        pvh.numberView.setText(participant.getStatusText());
                    }
                }

                // Outside interactive mode, and for unmuted participants, a transparent drawable
                // fills the icon slot.
                if (interactive) {
                    if (participant.isMuted()) {
                        pvh.statusIcon.setImageResource(R.drawable.ic_mic_off_blue_24dp);
                    } else {
                        pvh.statusIcon.setImageResource(R.drawable.ic_transparent);
                    }
                } else {
                    pvh.statusIcon.setImageResource(R.drawable.ic_transparent);
                }

                if (interactive) {
                    // The click uses the position and participant captured at bind time, and fires
                    // only when a listener is set and the list is not empty.
                    pvh.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ((listener != null) && (participants.size() > 0)) {
                                listener.onItemAction(view, position, participant, selectionEnabled);
                            }
                        }
                    });

                    // Hidden on the user's own row. Shown for status 0 or below and for status 4.
                    // Hidden for any other status, e.g. 2.
                    if(participant.getNumber().equals(App.getInstance().profile.getExtension())){
                        pvh.moreButton.setVisibility(View.GONE);
                    }else if (participant.getStatus() <= 0 || participant.getStatus() == 4) {
                        pvh.moreButton.setVisibility(View.VISIBLE);
                    } else {
                        pvh.moreButton.setVisibility(View.GONE);
                    }
                } else {
                    pvh.moreButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ParticipantViewHolder(inflater.inflate(R.layout.list_item_participant, parent, false));
    }

    /**
     * Fields are looked up once from list_item_participant.
     */
    public static class ParticipantViewHolder extends RecyclerView.ViewHolder{
        public TextView nameView;
        public TextView numberView;
        public View moreButton;
        ContactIconView avatarView;
        public ImageView statusIcon;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.list_item_participant_name);
            numberView = itemView.findViewById(R.id.list_item_participant_number);
            moreButton = itemView.findViewById(R.id.list_item_participant_more);
            avatarView = itemView.findViewById(R.id.list_item_participant_avatar);
            statusIcon = itemView.findViewById(R.id.list_item_participant_status);
        }
    }

    public interface ParticipantActionListener {
        /**
         * checkboxChecked receives the adapter's selectionEnabled flag.
         */
        void onItemAction(View view, int position, Conference.Participant participant, boolean checkboxChecked);
    }
}
