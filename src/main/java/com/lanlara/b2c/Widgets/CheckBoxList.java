package com.lanlara.b2c.Widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of check boxes, each row keyed by its list item's key; the row's first child is its
 * CheckBox. Each tick or untick hands the number of ticked rows to the element's validator (by
 * the element id in the tag).
 */
public class CheckBoxList extends LinearLayout {

    private final Quest_ViewGenerator.Element_Validator mValidator;
    private final List<CompoundButton> mBoxes = new ArrayList<>();
    private final List<String> mKeys = new ArrayList<>();

    public CheckBoxList(Context context, Quest_ViewGenerator.Element_Validator validator) {
        super(context);
        mValidator = validator;
    }

    public void addViewWithKey(View row, String key) {
        // A row must be the CompoundButton itself or a ViewGroup whose first child is one.
        // Anything else fails the cast.
        CompoundButton box = (CompoundButton) (row instanceof CompoundButton ? row : ((ViewGroup) row).getChildAt(0));
        mBoxes.add(box);
        // Boxes and keys are added together, so index i pairs each box with its key. A duplicate
        // key appears twice in the result.
        mKeys.add(key);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mValidator != null) {
                    // The tag must already hold the Integer element id, or unboxing fails. The
                    // count is taken afresh over all rows on every change.
                    mValidator.elementValueChanged((Integer) getTag(), getSelected().size());
                }
            }
        });
        addView(row);
    }

    /** The keys of the ticked rows, comma-separated in row order, e.g. "a,c". */
    public String getSelectedKeys() {
        // With nothing ticked this gives an empty string.
        return TextUtils.join(",", getSelected());
    }

    private List<String> getSelected() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < mBoxes.size(); i++) {
            if (mBoxes.get(i).isChecked()) {
                keys.add(mKeys.get(i));
            }
        }
        return keys;
    }
}
