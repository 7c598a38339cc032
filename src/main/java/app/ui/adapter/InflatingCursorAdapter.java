/*
 * A CursorAdapter base that builds list rows and drop-down rows by inflating a layout resource
 * given at construction; subclasses still bind cursor data to the views.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class InflatingCursorAdapter extends CursorAdapter {
    private int dropDownLayoutId;
    private int layoutId;
    private LayoutInflater inflater;

    @Deprecated
    public InflatingCursorAdapter(Context context, int layoutResourceId, Cursor data, boolean flags) {
        super(context, data, flags);
        layoutId = layoutResourceId;
        dropDownLayoutId = layoutResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the adapter view adds the row itself; parent supplies only
        // layout parameters.
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor c, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutId, parent, false);
    }
}
