// Stand-in for BottomNavigationViewEx (com.github.ittianyu:BottomNavigationViewEx), not served by the registry:
// Material's BottomNavigationView with the per-item helpers the app calls, reaching the items through the menu view.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getItemCount() {
        return getMenu().size();
    }

    public BottomNavigationMenuView getBottomNavigationMenuView() {
        // Scans the children for the menu view. The library reads it from BottomNavigationView's
        // field by reflection instead.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                return (BottomNavigationMenuView) getChildAt(i);
            }
        }
        return null;
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        BottomNavigationMenuView menuView = getBottomNavigationMenuView();
        if (menuView == null || position < 0 || position >= menuView.getChildCount()) return null;
        View child = menuView.getChildAt(position);
        return child instanceof BottomNavigationItemView ? (BottomNavigationItemView) child : null;
    }

    public BottomNavigationViewEx setCurrentItem(int index) {
        if (index >= 0 && index < getMenu().size()) {
            setSelectedItemId(getMenu().getItem(index).getItemId());
        }
        return this;
    }

    public BottomNavigationViewEx setIconTintList(int index, ColorStateList tint) {
        BottomNavigationItemView item = getBottomNavigationItemView(index);
        if (item != null) item.setIconTintList(tint);
        return this;
    }

    public BottomNavigationViewEx setTextTintList(int index, ColorStateList tint) {
        BottomNavigationItemView item = getBottomNavigationItemView(index);
        if (item != null) item.setTextColor(tint);
        return this;
    }

    /** Label size of every item, in sp. */
    public BottomNavigationViewEx setTextSize(float sp) {
        for (int i = 0; i < getItemCount(); i++) {
            setLabelSize(getBottomNavigationItemView(i), sp);
        }
        return this;
    }

    /** Icon size of every item, in dp. */
    public BottomNavigationViewEx setIconSize(float dp) {
        setItemIconSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
        return this;
    }

    private static void setLabelSize(View view, float sp) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setLabelSize(group.getChildAt(i), sp);
        }
    }
}
