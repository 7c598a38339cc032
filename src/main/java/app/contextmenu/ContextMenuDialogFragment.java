/*
 * Shows a menu dialog built from ContextMenuItem entries added before it is displayed. It can also
 * have a header view and up to two bottom buttons, each described by a label and ActionListener
 * pair. onCreateDialog stacks the header, then a ListView backed by a caller-set adapter or a
 * default ContextMenuAdapter, then the button bar when a pair exists. Tapping a row runs that
 * item's click listener and dismisses. A button click passes the dialog and the full item list to
 * its listener, and the dialog stays open unless that listener closes it. onDestroyView clears the
 * items and adapter, so items must be added again before the next show.
 */
package app.contextmenu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.snetconnect.mobile6.R;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.contextmenu.adapter.ContextMenuAdapter;
import app.contextmenu.adapter.ContextMenuAdapterBase;

public class ContextMenuDialogFragment extends DialogFragment {


    private ListView listView;
    private ContextMenuAdapterBase adapter;
    private List<ContextMenuItem> items = new ArrayList<>();
    private View headerView = null;
    /**
     * Stay null unless the two-argument constructor is used. first is the button label and second
     * the action run on click.
     */
    private Pair<String, ActionListener> startPair = null;
    private Pair<String, ActionListener> endPair = null;

    /**
     * Used when the system recreates the fragment, in which case the pairs, header and items all
     * start empty.
     */
    public ContextMenuDialogFragment() {
    }

    /**
     * A button becomes visible only when its pair is non-null. Otherwise it keeps the visibility
     * set in the layout.
     */
    private void bindButtons(View v) {
        bindStartButton(v);
        bindEndButton(v);
    }

    private void bindEndButton(View v) {
        if (endPair != null) {
            Button btn = v.findViewById(R.id.endButton);
            btn.setVisibility(View.VISIBLE);
            btn.setText(endPair.first);
            btn.setOnClickListener((View view) -> ContextMenuDialogFragment.this.onEndClicked(view));
        }
    }

    private void bindStartButton(View v) {
        if (startPair != null) {
            Button btn = v.findViewById(R.id.startButton);
            btn.setVisibility(View.VISIBLE);
            btn.setText(startPair.first);
            btn.setOnClickListener((View view) -> ContextMenuDialogFragment.this.onStartClicked(view));
        }
    }

    /**
     * An adapter supplied through setAdapter is kept. Otherwise a default adapter is built over
     * items.
     */
    private void setupList(View v) {
        if (adapter == null) {
            adapter = new ContextMenuAdapter(v.getContext(), items);
        }
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) (AdapterView<?> adapterView, View view, int position, long id) -> ContextMenuDialogFragment.this.onItemClick(adapterView, view, position, id));
        listView.setAdapter(adapter);
    }

    private void onEndClicked(View v) {
        // endPair is non-null whenever this runs, because bindEndButton wires the click only in
        // that case.
        endPair.second.onAction(this.getDialog(), items);
    }

    private void onStartClicked(View v) {
        startPair.second.onAction(this.getDialog(), items);
    }

    /**
     * A row whose item is not a ContextMenuItem is ignored and the dialog stays open. An item
     * without a listener still dismisses the dialog.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter != null) {
            Object object = adapter.getItem(position);
            if (object instanceof ContextMenuItem) {
                ((ContextMenuItem) object).performClick(view);
                ContextMenuDialogFragment.this.dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug("ContextMenuDialogFragme", "onCreateDialog: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(ContextMenuDialogFragment.this.getActivity());
        LayoutInflater inflater = ContextMenuDialogFragment.this.requireActivity().getLayoutInflater();
        View mainView = inflater.inflate(R.layout.dialog_fragment_context_menu, null);
        // If the layout root is not a ViewGroup, nothing is added and the dialog shows the bare
        // layout.
        if (mainView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) mainView;
            if (headerView != null) {
                // The header must not already have a parent, e.g. from an earlier show, since
                // Android's addView rejects a view that has one.
                viewGroup.addView(this.headerView);
            }
            listView = new ListView(this.getContext());
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // LinearLayout params with weight 1, so under a LinearLayout root the list takes the
            // space the header and buttons leave.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            listView.setLayoutParams(llParams);
            viewGroup.addView(this.listView);
            // Must run after listView is created, because setupList sets its adapter and click
            // listener.
            setupList(mainView);
            if (startPair != null || endPair != null) {
                View buttonsView = inflater.inflate(R.layout.context_menu_bottom, null);
                viewGroup.addView(buttonsView);
                bindButtons(buttonsView);
            }
        }
        builder.setView(mainView);
        Dialog dialog = builder.create();
        // A transparent window background, so only the layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void addItem(ContextMenuItem item) {
        this.items.add(item);
    }

    public void setHeaderView(View header) {
        this.headerView = header;
    }

    /**
     * Re-sorts the whole list by ascending priority after each add. Collections.sort is stable, so
     * equal priorities keep insertion order. Example: priorities [1, 3] plus a new 2 become [1, 2,
     * 3].
     */
    public void addItemSorted(ContextMenuItem item) {
        this.items.add(item);
        Collections.sort(this.items);
    }

    //getters for dialog variables
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Takes effect only if called before the dialog is created, and again after each
     * onDestroyView, which sets the adapter to null. The current items are handed to it here.
     */
    public void setAdapter(ContextMenuAdapterBase adapterBase) {
        adapter = adapterBase;
        adapterBase.setItems(items);
    }


    @Override
    public void onDestroyView() {
        // Only items and adapter are reset. The header view and button pairs survive into the next
        // show.
        this.items = new ArrayList<>();
        this.adapter = null;
        super.onDestroyView();
    }

    /**
     * Either pair may be null, and the bottom bar is added only when at least one is set.
     */
    public ContextMenuDialogFragment(Pair<String, ActionListener> startPair, Pair<String, ActionListener> endPair) {
        this.startPair = startPair;
        this.endPair = endPair;
    }

    public interface ActionListener {
        void onAction(DialogInterface dialog, List<ContextMenuItem> items);
    }
}
