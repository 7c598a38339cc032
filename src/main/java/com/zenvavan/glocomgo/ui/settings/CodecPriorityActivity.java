/*
 * Lets the user reorder audio codecs by dragging and enable or disable them, storing the list in
 * shared preferences under CODEC_PRIORITIES as a JSON array of CodecEntry. onCreate reconciles the
 * saved list with the service's current codec list, writes the result back and hands that same
 * list to CodecAdapter, which changes it in place on drag, enable or disable. Each such change
 * calls savePriorities, which re-serialises the list and asks the service to update codec
 * priorities; onDestroy saves again if any drag happened. A tip dialog appears on the first visit
 * only, tracked by CODEC_PRIORITIES_INFO_SHOWN.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pjsip.utils.PjSipException;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CodecPriorityActivity extends AppCompatActivity {

    /**
     * The same Gson instance both reads and writes the stored codec list.
     */
    private Gson gson = App.getInstance().gson;

    /**
     * Shared with the adapter so a touch on a row's drag handle can start a drag.
     */
    protected ItemTouchHelper touchHelper;
    /**
     * One list shared with the adapter; its order is the priority order written to preferences.
     */
    private List<CodecEntry> codecs;
    private CodecAdapter adapter;

    /**
     * Set only by moveItem; enabling or disabling saves at once and leaves this flag untouched.
     */
    private boolean prioritiesChanged;

    /**
     * Serialises the current order and priorities, then asks the service to apply them; a
     * PjSipException is printed and swallowed, and the preference write has already been applied
     * by then.
     */
    private void savePriorities() {
        App.getInstance().prefs.edit().putString("CODEC_PRIORITIES", gson.toJson(codecs)).apply();
        try {
            App.getInstance().pwService.updateCodecPriorities();
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_codec_priority);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Vertical drag directions only; swipe directions are 0, so onSwiped is never triggered.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // onMove fires at each step past a neighbouring row, and each step saves, so one
                // long drag writes preferences several times.
                adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                savePriorities();
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off, so drags start only from the handle's touch
                // listener.
                return false;
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);

        codecs = new ArrayList<>();

        String currentPriorities = App.getInstance().prefs.getString("CODEC_PRIORITIES", "");

        // A missing or empty saved value falls through to the service's list.
        if (!TextUtils.isEmpty(currentPriorities)) {

            CodecEntry[] codecEntries = gson.fromJson(currentPriorities, CodecEntry[].class);

            List<CodecEntry> currentCodecEntries = Arrays.asList(codecEntries);

            boolean codecsChanged = false;

            List<CodecEntry> libCodecEntries = App.getInstance().pwService.getAudioCodecs();

            // Two containment passes compare by codecId through CodecEntry.equals. Example: saved
            // A,B with service A,B,C fails the first pass; saved A,B,C with service A,B fails the
            // second, which stops as soon as codecsChanged is set.
            for (int i = 0; i < libCodecEntries.size(); i++) {
                if (!currentCodecEntries.contains(libCodecEntries.get(i))) {
                    codecsChanged = true;
                    break;
                }
            }
            for (int i = 0; !codecsChanged && i < currentCodecEntries.size(); i++) {
                if (!libCodecEntries.contains(currentCodecEntries.get(i))) {
                    codecsChanged = true;
                }
            }

            // Either start over from the service's list or keep the saved order with refreshed names
            if (codecsChanged) {
                // Any mismatch drops the saved order and priorities and takes the service list as
                // it is.
                codecs = App.getInstance().pwService.getAudioCodecs();
            } else {
                // Same set of IDs: the saved order and priorities are kept.
                codecs = Arrays.asList(codecEntries);

                List<CodecEntry> latestCodecEntries = App.getInstance().pwService.getAudioCodecs();
                for (int i = 0; i < codecs.size(); i++) {
                    // indexOf matches on codecId, and the checks above ensure every saved ID is in
                    // the service list, so the lookup finds it; only the name is copied, so a
                    // renamed codec shows its current name while keeping its saved priority.
                    CodecEntry latestCodec = latestCodecEntries.get(latestCodecEntries.indexOf(codecs.get(i)));
                    codecs.get(i).codecName = latestCodec.codecName;
                }
            }

        } else {

            codecs = App.getInstance().pwService.getAudioCodecs();

        }

        // Writes the reconciled list back so preferences match what the screen shows even if the
        // user changes nothing.
        App.getInstance().prefs.edit().putString("CODEC_PRIORITIES", gson.toJson(codecs)).apply();

        adapter = new CodecAdapter(this, codecs);
        recyclerView.setAdapter(adapter);

        // The flag is stored before the dialog opens, so the tip appears only once however the
        // dialog ends.
        if (!App.getInstance().prefs.getBoolean("CODEC_PRIORITIES_INFO_SHOWN", false)) {
            App.getInstance().prefs.edit().putBoolean("CODEC_PRIORITIES_INFO_SHOWN", true).apply();

            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.codecs_priority_desc)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .show();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drags already save at each step; this final save runs only when at least one drag
        // happened.
        if (prioritiesChanged) {
            savePriorities();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Serialised by Gson under the given field names; the list position, not the priority field,
     * carries the ordering.
     */
    public static class CodecEntry {

        @SerializedName("codecName")
        public String codecName;

        @SerializedName("codecId")
        public String codecId;

        @SerializedName("priority")
        public int priority;

        public CodecEntry(String name, String id, int priority) {
            this.codecName = name;
            this.codecId = id;
            this.priority = priority;
        }

        public boolean isEnabled() {
            // Zero or any negative priority counts as disabled.
            return priority > 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null) {
                CodecEntry e = (CodecEntry) obj;
                if (this.codecId.equals(e.codecId)) {
                    return true;
                }
            }
            return false;
        }
    }

    // ADAPTER
    private class CodecAdapter extends RecyclerView.Adapter<CodecAdapter.CodecViewHolder> {

        /**
         * The same list object the activity holds, so changes here are what savePriorities
         * serialises.
         */
        private List<CodecEntry> codecs;

        private LayoutInflater inflater;
        private Context context;

        /**
         * Moves one item by successive adjacent swaps so the items in between shift by one.
         * Example: moving index 1 to 3 in A,B,C,D swaps (1,2) then (2,3), giving A,C,D,B.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(codecs, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(codecs, i, i - 1);
                }
            }

            // Reports a move rather than a full change so the drag animation continues without
            // rebinding every row.
            notifyItemMoved(fromPosition, toPosition);

            prioritiesChanged = true;
        }

        public CodecAdapter(Context context, List<CodecEntry> codecs) {
            this.context = context;
            this.codecs = codecs;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(final CodecViewHolder holder, final int position) {

            // Enabled rows use normal colours and show the drag handle with no description;
            // disabled rows are greyed, show the description and hide the handle.
            holder.codecName.setText(codecs.get(position).codecName);

            if (codecs.get(position).isEnabled()) {

                holder.codecName.setTextColor(context.getResources().getColor(R.color.primaryColor));
                holder.codecDesc.setTextColor(context.getResources().getColor(R.color.secondaryColor));
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.codecDesc.setVisibility(View.GONE);

            } else {

                holder.codecName.setTextColor(context.getResources().getColor(R.color.disabledColor));
                holder.codecDesc.setTextColor(context.getResources().getColor(R.color.disabledColor));
                holder.codecDesc.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the handle's space so disabled rows stay
                // aligned with enabled ones.
                holder.dragHandle.setVisibility(View.INVISIBLE);

            }

            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A drag begins on finger-down on the handle, and only for enabled codecs;
                    // returning false lets the event go on to other handlers.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        if (codecs.get(position).isEnabled()) {
                            touchHelper.startDrag(holder);
                        }
                    }
                    return false;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Ignores clicks on a row that has no adapter position, such as one not yet
                    // laid out or being removed.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (codecs.get(holder.getAdapterPosition()).isEnabled()) {

                        PopupMenu popup = new PopupMenu(context, view);
                        popup.getMenu().add(context.getString(R.string.disable_codec));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Disabling sets priority to 0, which isEnabled treats as off;
                                // notifyDataSetChanged then rebinds every row so its style
                                // updates.
                                codecs.get(holder.getAdapterPosition()).priority = 0;
                                savePriorities();
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();

                    } else {

                        PopupMenu popup = new PopupMenu(context, view);
                        popup.getMenu().add(context.getString(R.string.enable_codec));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Enabling sets priority to 128, which is above zero and so counts
                                // as enabled; the row keeps its place in the list.
                                codecs.get(holder.getAdapterPosition()).priority = 128;
                                savePriorities();
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();

                    }
                }
            });
        }

        @Override
        public CodecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            return new CodecViewHolder(inflater.inflate(R.layout.list_item_codec, parent, false));
        }

        @Override
        public int getItemCount() {
            return codecs.size();
        }

        // VIEWHOLDER
        public class CodecViewHolder extends RecyclerView.ViewHolder {

            public TextView codecName;
            public TextView codecDesc;
            public ImageView dragHandle;

            /**
             * Caches the three child views of list_item_codec so binding does not look them up
             * again.
             */
            public CodecViewHolder(View itemView) {
                super(itemView);
                codecName = (TextView) itemView.findViewById(R.id.codec_name);
                codecDesc = (TextView) itemView.findViewById(R.id.codec_desc);
                dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
            }
        }
    }
}
