package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lanlara.b2c.Theme.ThemePack;

/**
 * Shows a list group's items (column item_name) in a dropdown, in the theme's font and colours.
 * The selected item is the cursor at that row, from which the caller reads item_key.
 */
public class DropdownCursorAdaptor extends CursorAdapter {

    private final ThemePack mThemePack;

    /**
     * The cursor needs an _id column, as CursorAdapter requires, besides item_name.
     */
    public DropdownCursorAdaptor(Context context, Cursor cursor, ThemePack themePack) {
        // Flags 0 means the adapter neither requeries nor observes the cursor; the caller owns and
        // closes it.
        super(context, cursor, 0);
        mThemePack = themePack;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each row is a bare TextView, which is why bindView can cast the view directly.
        TextView text = new TextView(context);
        text.setTypeface(mThemePack.mTypeFace);
        text.setTextColor(mThemePack.mTextColour);
        // The theme's font size is taken as pixels.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        text.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        return text;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("item_name")));
    }
}
