/*
 * Lets the user reorder navigation entries by dragging rows in one list, where a divider row
 * separates bottom-bar entries above it from side-menu entries below it. onCreate builds that list
 * from the app-wide navSettings (primary items, then the divider, then secondary items) and gives
 * it to the adapter together with a drag helper. Each accepted drag step rewrites navSettings from
 * the adapter's current order and stores it as JSON in preferences. A step that would put more
 * than maxItemCount entries above the divider is undone, and an error toast appears once the drag
 * ends.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class BottomNavEditActivity extends AppCompatActivity
{
	protected ItemTouchHelper itemTouchHelper;
	private Gson settingsSerializer = App.getInstance().gson;
	private BottomNavEditAdapter adapter;
	/**
	 * Read from the intent extra in onCreate; if the extra is absent it stays 0, so any entry
	 * above the divider exceeds the limit.
	 */
	private int maxItemCount;
	/**
	 * Set by onMove when a step is reverted, then read and cleared when the drag settles, so the
	 * toast appears once per drag rather than once per rejected step.
	 */
	private boolean limitExceeded = false;

	public BottomNavEditActivity()
	{
	}

	private void showMaxItemsError()
	{
		// Cleared first so the next drag starts without a pending error.
		limitExceeded = false;
		Toast.makeText(getApplicationContext(), getString(R.string.max_bottom_menu_items_error, maxItemCount), Toast.LENGTH_LONG).show();
	}

	private void saveNavSettings()
	{
		App.getInstance().pendingFlag = true;
		App.getInstance().navSettings.getPrimaryItems().clear();
		App.getInstance().navSettings.getSecondaryItems().clear();

		List<navigation.NavItem> bottomItems = adapter.getBottomMenuItems();
		List<navigation.NavItem> sideItems = adapter.getSideMenuItems();

		// items beyond the allowed count go to the side menu
		if(bottomItems.size() > maxItemCount)
		{
			// Example: with maxItemCount 4 and six bottom entries, indices 4 and 5 are collected
			// and appended after the existing side entries, in their original order.
			List<navigation.NavItem> move = new ArrayList<>();
			for (int i = maxItemCount; i < bottomItems.size(); i++)
			{
				move.add(bottomItems.get(i));
			}
			bottomItems.removeAll(move);
			sideItems.addAll(move);
		}

		App.getInstance().navSettings.setPrimaryItems(bottomItems);
		App.getInstance().navSettings.setSecondaryItems(sideItems);

		// Gson serializes the whole navSettings object under "NAV_SETTINGS"; apply() commits the
		// edit without waiting for the disk write.
		App.getInstance().prefs.edit().putString("NAV_SETTINGS", settingsSerializer.toJson(App.getInstance().navSettings)).apply();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bottom_nav_edit);

		Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
		setSupportActionBar(toolbar);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("KEY_MAX_BOTTOM_ITEMS_COUNT"))
		{
			maxItemCount = extras.getInt("KEY_MAX_BOTTOM_ITEMS_COUNT");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		RecyclerView recView = findViewById(R.id.recycler_view);
		recView.setLayoutManager(new LinearLayoutManager(this));

		// Only up and down drags are handled; the swipe flags are 0, so swiping is disabled and
		// onSwiped does nothing.
		itemTouchHelper = new ItemTouchHelper(
				new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
				{
					@Override
					public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
					{
						// Both positions are read before moving, so the same pair can undo the
						// move if it breaks the limit.
						int fromPos = viewHolder.getAdapterPosition();
						int targetPos = target.getAdapterPosition();
						adapter.moveItem(fromPos, targetPos);
						// revert the move if the bottom menu would exceed its limit
						if(adapter.getBottomMenuItems().size() > maxItemCount)
						{
							// Example: with a limit of 4 and four entries above the divider,
							// dragging a side entry across the divider makes five, so it is moved
							// back and false tells the helper the step did not happen.
							adapter.moveItem(targetPos, fromPos);
							limitExceeded = true;
							return false;
						}
						else
						{
							// Saving on every accepted step means there is no separate save
							// action; leaving the screen keeps the latest order.
							saveNavSettings();
						}
						return true;
					}
					@Override
					public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
					{

					}
					@Override
					public boolean isLongPressDragEnabled()
					{
						// Long-press dragging is off because the adapter starts a drag as soon as
						// a row is touched.
						return false;
					}
					@Override
					public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
					{
						super.onSelectedChanged(viewHolder, actionState);

						// IDLE is reported when the dragged row is released, which is when a
						// pending limit error is shown.
						if(actionState == ItemTouchHelper.ACTION_STATE_IDLE && limitExceeded)
						{
							showMaxItemsError();
						}
					}
				});

		itemTouchHelper.attachToRecyclerView(recView);

			List<BottomNavEditAdapter.NavItem> items = new ArrayList<>();

		for (navigation.NavItem menuItem:App.getInstance().navSettings.getPrimaryItems()
			 )
		{
			items.add(new BottomNavEditAdapter.NavItem(menuItem));
		}
		// Divider row carrying the side-menu heading; both adapter getters split the list at this
		// row.
		items.add(new BottomNavEditAdapter.NavItem(getString(R.string.side_menu_items)));

		for (navigation.NavItem menuItem:App.getInstance().navSettings.getSecondaryItems()
		)
		{
			items.add(new BottomNavEditAdapter.NavItem(menuItem));
		}

		adapter = new BottomNavEditAdapter(this, itemTouchHelper, items);

		recView.setAdapter(adapter);
		// Saving once on open also applies the overflow rule, so stored settings with more than
		// maxItemCount bottom entries are trimmed immediately.
		saveNavSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				{
					finish();
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}

}
