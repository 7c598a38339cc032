/*
 * Renders the subject row, view type 1, as a centred bold TextView built in code. createViewHolder
 * styles the view once, with 20dp vertical margins and at most three lines ending in an ellipsis.
 * bind sets the SubjectItem name and installs a click handler that forwards the item and its
 * position when a listener exists.
 */
package app.chatinfo;

import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;

public class TitleRenderer extends ViewRenderer<SubjectItem, TitleRenderer.TitleViewHolder> {

    @Override
    public void bind(final ChatInfoItem item, TitleViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // The cast to SubjectItem relies on only type-1 items reaching this renderer.
        viewHolder.text.setText(((SubjectItem) item).getName());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item, position);
            }
        });
    }

    @Override
    public TitleViewHolder createViewHolder(final ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Only vertical margins are set, so the text spans the full width and is centred by
        // gravity.
        layoutParams.setMargins(0, AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20));
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(3);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(App.getInstance().boldTypeface);
        textView.setTextColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.accentColor));

        // setTextAppearance(int) exists only from API 23, so older devices keep the view's default
        // text appearance.
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(com.masoudss.lib.R.style.TextAppearance_AppCompat_Headline);
        }

        return new TitleViewHolder(textView);
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public TitleViewHolder(View view) {
            super(view);
            // The whole item view is the TextView, so the holder only casts it.
            text = (TextView) view;
        }
    }
}
