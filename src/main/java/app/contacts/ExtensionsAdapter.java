/*
 * Renders Extension entries as compact rows showing a name, a secondary line, an avatar with a
 * presence icon, and a checked indicator. The hosting fragment supplies rows through replaceAll
 * and the selected extensions through setCheckedExtensions, and each call rebinds every row. Row
 * taps are forwarded to the OnExtensionClickListener, which decides how the selection changes.
 * Extensions whose number is in the excluded list get a red already-added suffix and have their
 * indicator hidden.
 */
package app.contacts;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import app.chat.Extension;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ExtensionsAdapter extends RecyclerView.Adapter<ExtensionsAdapter.ExtensionViewHolder> {

  private OnExtensionClickListener listener;
  private List<Extension> extensions;
  private List<Extension> cked;
  private List<ExtensionPhoneNumber> ckedKeys;
  /**
   * The constructor substitutes an empty list for null, so the contains checks in onBindViewHolder
   * need no guard.
   */
  private List<String> excdNums;
  private boolean showNumbers = false;
  private boolean multiSelect;

  public ExtensionsAdapter(List<Extension> extensions, List<String> excdNums, OnExtensionClickListener listener,
      boolean allowAll, boolean showNumbers, PickContactsActivity activity, boolean multiSelect) {
    this.listener = listener;
    this.extensions = extensions;
    this.excdNums = excdNums == null ? new ArrayList<String>() : excdNums;
    this.showNumbers = showNumbers;
    this.multiSelect = multiSelect;
  }

  /**
   * Shows one number plus a count of the rest. The SMS DID, when present, is shown first and
   * counted on top of the phone numbers; otherwise the first phone number is shown. Example: two
   * phone numbers and a DID give smsCount 3, so the text shows the DID with a more-count of 2. A
   * single phone number and no DID shows just that number.
   */
  private void bindNumbers(ExtensionViewHolder holder, Extension extension) {
    int smsCount = extension.getPhoneNumbers().size();
    String smsNumber = null;
    if (showNumbers) {
      if (extension.getSmsDid() != null && (!extension.getSmsDid().isEmpty())) {
        smsCount++;
        smsNumber = extension.getSmsDid();
      } else if (smsCount > 0) {
        smsNumber = extension.getPhoneNumbers().get(0).phoneNumber;
      }
    } else {
      if (smsCount > 0) {
        smsNumber = extension.getPhoneNumbers().get(0).phoneNumber;
      }
    }
    if (smsCount == 1) {
      holder.extView.setText(smsNumber);
    } else if (smsCount > 1) {
      String number =
          holder.itemView.getContext().getString(R.string.sms_number_more, smsNumber, smsCount - 1);
      holder.extView.setText(number);
    }
  }

  /**
   * Always reports selected as true, so the listener has to check the current selection itself to
   * decide between adding and removing.
   */
  private void notifyExtensionClicked(Extension extension, View view) {
    listener.onExtensionClick(extension, true);
  }

  @Override
  public void onBindViewHolder(ExtensionViewHolder holder, int position) {
    final Extension extension = extensions.get(position);
    holder.nameView.setText(extension.getName());

    if (showNumbers) {
      bindNumbers(holder, extension);
    } else {
      holder.extView.setText(extension.getExtension());
    }

    holder.icon.setLetter(extension.getName());
    holder.icon.setAvatarUrl(extension.getAvatar());
    // Presence is keyed by extension number in the app-wide map, and setting 0 clears any icon
    // left over from a recycled row.
    if (App.getInstance().presenceByNumber.containsKey(extension.getExtension())) {
      holder.icon.setPresenceIcon(
          App.getInstance().presenceByNumber.get(extension.getExtension()).getStatusIcon());
    } else {
      holder.icon.setPresenceIcon(0);
    }

    // Set listener
    holder.itemRoot.setOnClickListener(view -> notifyExtensionClicked(extension, view));
    holder.itemRoot.setTag(holder.getAdapterPosition());
    // The indicator shows only when picking whole extensions in multi-select mode. Its state comes
    // from list membership, so Extension equality decides which rows appear checked.
    if (!showNumbers && multiSelect) {
      holder.checkedIndicator.setVisibility(View.VISIBLE);
      holder.checkedIndicator.setSelected(cked.contains(extension));
    } else {
      holder.checkedIndicator.setVisibility(View.GONE);
    }

    // Mark extensions that are already added.
    if (excdNums.contains(extension.getExtension())) {
      // Appended rather than set, so the number text bound above stays in front of the red suffix.
      String label = " " + holder.itemView.getContext().getString(R.string.already_added);
      CharSequence inUse = AppUtils.colorText(label, Color.RED);
      holder.extView.append(inUse);
      // INVISIBLE keeps the indicator's space, so excluded rows stay aligned with the others while
      // offering no checkbox.
      holder.checkedIndicator.setVisibility(View.INVISIBLE);
    } else if (showNumbers) {
      bindNumbers(holder, extension);
    } else {
      if (multiSelect) {
        holder.checkedIndicator.setVisibility(View.VISIBLE);
        holder.extView.setText(extension.getExtension());
      }
    }
  }

  @Override
  public ExtensionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return new ExtensionViewHolder(
        inflater.inflate(R.layout.list_item_extension_compact, parent, false));
  }

  /**
   * Refreshes the avatar of each row handed back for reuse; the null check covers a layout without
   * the icon view.
   */
  @Override public void onViewRecycled(ExtensionViewHolder holder) {
    super.onViewRecycled(holder);
    if (holder.icon != null) {
      holder.icon.refreshAvatar();
    }
  }

  /**
   * Mutates the list instance passed to the constructor in place, so that list must be modifiable.
   * The full dataset change then rebinds every row.
   */
  public void replaceAll(List<Extension> list) {
    this.extensions.clear();
    this.extensions.addAll(list);
    notifyDataSetChanged();
  }

  public void setCheckedExtensions(List<Extension> cked) {
    this.cked = cked;
    notifyDataSetChanged();
  }

  public void setCheckedKeys(List<ExtensionPhoneNumber> ckedKeys) {
    this.ckedKeys = ckedKeys;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return extensions == null ? 0 : extensions.size();
  }

  public interface OnExtensionClickListener {
    void onExtensionClick(Extension extension, boolean selected);
  }

  /**
   * Looks up the row's child views once per inflated row, so binding needs no repeated searches.
   */
  public class ExtensionViewHolder extends RecyclerView.ViewHolder {
    View itemRoot;
    ContactIconView icon;
    TextView nameView;
    TextView extView;
    View checkedIndicator;

    public ExtensionViewHolder(View itemView) {
      super(itemView);
      itemRoot = itemView.findViewById(R.id.item_extension_root);
      icon = (ContactIconView) itemView.findViewById(R.id.list_item_extension_contact_icon);
      nameView = (TextView) itemView.findViewById(R.id.list_item_extension_name);
      extView = (TextView) itemView.findViewById(R.id.list_item_extension_ext);
      checkedIndicator = itemView.findViewById(R.id.list_item_extension_checked_indicator);
    }
  }
}
