package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.NamedItem;

/**
 * The picked contacts shown above the picker's tabs, one name each with a remove mark; a tap
 * hands the entry back to the listener (which removes it). Each row is a plain text view.
 */
public class SelectedContactAdapter extends RecyclerView.Adapter<SelectedContactAdapter.SelectedViewHolder> {

    public interface OnContactClickListener {
        void onSelectionAction(int pos, NamedItem selectedItem);
    }

    private final Context context;
    private final OnContactClickListener listener;
    private List<NamedItem> contacts = new ArrayList<>();

    public SelectedContactAdapter(Context context, OnContactClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the list as given; callers notify the change themselves.
     */
    public void setContacts(List<NamedItem> contacts) {
        this.contacts = contacts != null ? contacts : new ArrayList<>();
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        NamedItem item = contacts.get(position);
        holder.nameView.setText(item.getName() + "  \u2715");
        holder.nameView.setOnClickListener(v -> listener.onSelectionAction(holder.getAdapterPosition(), item));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class SelectedViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        SelectedViewHolder(TextView itemView) {
            super(itemView);
            nameView = itemView;
        }
    }
}
