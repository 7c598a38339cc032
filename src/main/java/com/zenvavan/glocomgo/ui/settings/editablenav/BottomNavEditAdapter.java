/*
 * Backs the editing screen with one flat list of rows, each either a navigation entry or a titled
 * divider. Row order is the model: entries before the first divider are the bottom menu and
 * entries after the last divider are the side menu, so the two getters simply scan in from each
 * end. moveItem shifts one row at a time through its neighbours and notifies the RecyclerView.
 * Entry rows start a drag through the shared ItemTouchHelper as soon as they are touched.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


class BottomNavEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Stored as given by the constructor, not copied, so moves here change the caller's list.
	 */
	private List<NavItem> items;
	private LayoutInflater inflater;
	private Context context;
	private ItemTouchHelper itemTouchHelper;

	/**
	 * Entry rows hold a navigation entry and no title; divider rows hold a title and a null entry.
	 */
	public static class NavItem
	{
		private navigation.NavItem item;
		private String title;
		private int type;

		public navigation.NavItem getItem()
		{
			return item;
		}

		public int getType()
		{
			return type;
		}

		public NavItem(navigation.NavItem item)
		{
			this.type = BottomNavEditAdapter.ITEMTYPE_ITEM;
			this.item = item;
		}

		public NavItem(String title)
		{
			this.title = title;
			this.type = BottomNavEditAdapter.ITEMTYPE_DIVIDER;
		}
	}

	public BottomNavEditAdapter(Context context, ItemTouchHelper itemTouchHelper, List<BottomNavEditAdapter.NavItem> items)
	{
		this.context = context;
		this.items = items;
		this.itemTouchHelper = itemTouchHelper;
		this.inflater = LayoutInflater.from(context);
	}

	public List<navigation.NavItem> getSideMenuItems()
	{
		List<navigation.NavItem> sideItems = new ArrayList<>();
		// Scans backward from the end until a divider, then reverses to restore on-screen order;
		// rows [A, B, divider, C, D] collect D, C and return C, D. With no divider, every row is
		// returned.
		int i = items.size() - 1;
		while (i >= 0)
		{
			if(items.get(i).getType() == ITEMTYPE_DIVIDER)
			{
				break;
			}
			sideItems.add(items.get(i).getItem());
			i--;
		}
		Collections.reverse(sideItems);
		return sideItems;
	}

	public List<navigation.NavItem> getBottomMenuItems()
	{
		List<navigation.NavItem> bottomItems = new ArrayList<>();
		// Stops at the first divider; [A, B, divider, C, D] gives A, B, and an empty list if the
		// divider is first.
		for (BottomNavEditAdapter.NavItem item : items)
		{
			if(item.getType() == ITEMTYPE_DIVIDER)
			{
				break;
			}
			bottomItems.add(item.getItem());
		}
		return bottomItems;
	}

	/**
	 * Called with position of viewHolder (currently dragged item) and position of target view (to which viewHolder was moved over)
	 */
	public void moveItem(int from, int to)
	{
		// if item has been moved down
		if(from < to)
		{
			// Adjacent swaps shift the rows in between by one, like a remove and insert; moving 1
			// to 3 in [A, B, C, D] gives [A, C, B, D], then [A, C, D, B].
			for (int i = from; i < to; i++)
			{
				Collections.swap(items, i, i + 1);
			}
		}
		else // if moved up
		{
			for (int i = from; i > to; i--)
			{
				Collections.swap(items, i, i - 1);
			}
		}
		// Tells the RecyclerView that one row moved, so it can animate the move instead of
		// rebinding every row.
		notifyItemMoved(from, to);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).getType();
	}

	/**
	 * These values are also the view types returned by getItemViewType and switched on in
	 * onCreateViewHolder.
	 */
	static final int ITEMTYPE_DIVIDER = 1;
	static final int ITEMTYPE_ITEM = 2;


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{

		if(holder instanceof ItemViewHolder)
		{
			ItemViewHolder cast = (ItemViewHolder)holder;

			cast.name.setText(items.get(position).getItem().getTitle());

			int iconResource = items.get(position).getItem().getIconResource(context);
			// The icon is tinted with the accent colour before it is shown.
			Drawable icon = context.getResources().getDrawable(iconResource);
			icon.setTint(context.getResources().getColor(R.color.accentColor));
			cast.icon.setImageDrawable(icon);

			// dragging starts as soon as the item is touched
			cast.container.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false leaves the touch unconsumed, so the helper and the view
					// still receive the rest of the gesture.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
					{
						itemTouchHelper.startDrag(holder);
					}
					return false;
				}
			});
		}

		if(holder instanceof DividerViewHolder)
		{
			DividerViewHolder cast = (DividerViewHolder)holder;
			cast.title.setText(items.get(position).title);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		switch (viewType)
		{
			case ITEMTYPE_ITEM:
				return new ItemViewHolder(inflater.inflate(R.layout.list_item_bottom_nav_edit, parent, false));
			case ITEMTYPE_DIVIDER:
				return new DividerViewHolder(inflater.inflate(R.layout.list_item_bottom_nav_edit_divider, parent, false));
			default:
				return null;
		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public TextView name;
		public ImageView icon;
		public LinearLayout container;

		public ItemViewHolder(View itemView)
		{
			super(itemView);
			// The row layout's root view is cast directly, so it must be a LinearLayout.
			container = (LinearLayout) itemView;
			icon = itemView.findViewById(R.id.list_item_botton_nav_edit_icon);
			name = itemView.findViewById(R.id.list_item_botton_nav_edit_name);
			ImageView handle = itemView.findViewById(R.id.list_item_botton_nav_edit_handle);
		}
	}

	public class DividerViewHolder extends RecyclerView.ViewHolder
	{
		public TextView title;
		public DividerViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.list_item_bottom_nav_edit_divider_name);
		}
	}
}
