/*
 * Binds CallbackPhoneNumber items to list rows showing label, number, flag and a selection
 * indicator, and passes taps to the listener. setItems replaces the whole list and rebinds every
 * row.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import ui.callback.CallbackPhoneNumber;

public class CallbackNumbersAdapter extends RecyclerView.Adapter<CallbackNumbersAdapter.NumberViewHolder> {

    public class NumberViewHolder extends RecyclerView.ViewHolder {
        View radioButton;
        ImageView countryImage;
        TextView phoneNumberText;
        TextView phoneNumberName;

        public NumberViewHolder(@NonNull View itemView) {
            super(itemView);
            phoneNumberText = itemView.findViewById(R.id.phoneNumberTextView);
            phoneNumberName = itemView.findViewById(R.id.phoneNumberNameTextView);
            radioButton = itemView.findViewById(R.id.radioButton);
            countryImage = itemView.findViewById(R.id.countryImageView);
        }
    }

    public interface OnNumberSelectedListener {
        void onCallbackNumberSelected(CallbackPhoneNumber callbackPhoneNumber);
    }

    /**
     * Starts empty, so getItemCount returns 0 before the first setItems call.
     */
    private List<CallbackPhoneNumber> items = new ArrayList<>();

    private OnNumberSelectedListener listener;

    public CallbackNumbersAdapter(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_callback_number, parent, false);
        return new NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NumberViewHolder holder, int position) {
        holder.phoneNumberName.setText(items.get(position).getLabel());
        holder.phoneNumberText.setText(items.get(position).getPhoneNumber());
        // A flag resource of 0 means no flag, so a question-mark image is shown instead.
        if(items.get(position).getCountryFlagRes() == 0) {
            holder.countryImage.setImageResource(R.drawable.ic_question_mark);
        }
        else {
            holder.countryImage.setImageResource(items.get(position).getCountryFlagRes());
        }
        if(items.get(position).getPhoneNumber().equals("+15550100000")) {
            Logger.log("NumbersAdapter", "isSelected: " + items.get(position).isSelected());
        }
        // Selection is shown through the view's selected state rather than a checked state.
        holder.radioButton.setSelected(items.get(position).isSelected());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the row is tapped, not when it was bound, so the
                // current item is used. NO_POSITION (-1) and out-of-range positions are ignored.
                int k = holder.getAdapterPosition();
                if (listener != null && items != null && k >= 0 && items.size() > k) {
                    listener.onCallbackNumberSelected(items.get(k));
                }
            }
        });
    }

    public void setItems(List<CallbackPhoneNumber> list) {
        // Stores the caller's list reference directly, and notifyDataSetChanged rebinds all rows.
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
