/*
 * Builds the show-all-participants link row, view type 6, entirely in code instead of inflating a
 * layout. createViewHolder makes a single-line, bold, accent-coloured TextView with the theme's
 * selectable background. bind only attaches a click handler that forwards the item and its
 * position to the listener. The text is fixed at creation, so binding never changes it.
 */
package app.chatinfo;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;

public class ShowAllParticipantsRenderer extends ViewRenderer<ShowAllParticipantsItem, ShowAllParticipantsRenderer.ShowAllParticipantsViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, ShowAllParticipantsViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // The handler is installed on every bind and checks the listener only when tapped, so a
        // null listener just makes the tap do nothing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item, position);
            }
        });
    }

    @Override
    public ShowAllParticipantsViewHolder createViewHolder(ViewGroup parent) {

        TextView textView = new TextView(parent.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Horizontal margins come from the activity margin dimension, truncated to whole pixels.
        // The vertical margins are 5dp above and 15dp below, converted with AppUtils.dpToPx.
        layoutParams.setMargins((int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin),
                AppUtils.dpToPx(5),
                (int) parent.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin),
                AppUtils.dpToPx(15));
        textView.setLayoutParams(layoutParams);
        // One line with an end ellipsis keeps a long localized label from wrapping.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The size is given in scaled pixels, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(App.getInstance().boldTypeface);
        textView.setTextColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.accentColor));
        textView.setText(parent.getContext().getString(R.string.show_all_participants));
        // Resolves the theme's selectableItemBackground attribute to its drawable resource id,
        // giving the row the theme's pressed-state feedback.
        TypedValue outValue = new TypedValue();
        parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        return new ShowAllParticipantsViewHolder(textView);
    }

    @Override
    public int getViewType() {
        return 6;
    }

    public class ShowAllParticipantsViewHolder extends RecyclerView.ViewHolder {
        public ShowAllParticipantsViewHolder(View view) {
            super(view);

            TextView textView = (TextView)view;
        }
    }
}
