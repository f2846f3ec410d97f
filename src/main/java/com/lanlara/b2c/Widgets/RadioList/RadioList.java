package com.lanlara.b2c.Widgets.RadioList;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * A list of radio buttons, one per list item, each keyed by the item's key. A choice made by the
 * user is handed to the element's validator (by the element id in the tag) as 1, answered.
 */
public class RadioList extends RadioGroup {

    private final Quest_ViewGenerator.Element_Validator mValidator;
    private ThemePack mThemePack;
    /**
     * Cleared only for the duration of a call to selected(), so that a selection made in code can
     * pass unannounced.
     */
    private boolean mNotify = true;

    public RadioList(Context context, Quest_ViewGenerator.Element_Validator validator) {
        super(context);
        mValidator = validator;
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // NO_ID comes when the group is cleared and is not reported. Any real choice
                // counts as 1, answered.
                if (mNotify && checkedId != View.NO_ID && mValidator != null) {
                    mValidator.elementValueChanged((Integer) getTag(), 1);
                }
            }
        });
    }

    public void initialize(ThemePack themePack) {
        mThemePack = themePack;
    }

    public void addButton(String key, String label, boolean readOnly) {
        RadioButton button = new RadioButton(getContext());
        // RadioGroup tracks its buttons by id, so each button needs a unique id for check() and
        // getCheckedRadioButtonId().
        button.setId(generateViewId());
        // The key is looked up by tag in selected(). With duplicate keys, the first matching
        // button is found.
        button.setTag(key);
        button.setText(label);
        button.setEnabled(!readOnly);
        // initialize() must come before addButton() for the theme to apply. Buttons added earlier
        // keep the default look.
        if (mThemePack != null) {
            button.setTypeface(mThemePack.mTypeFace);
            button.setTextColor(mThemePack.mTextColour);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            button.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        }
        addView(button);
    }

    /** Selects the button with the key; the validator hears of it only when notify is set. */
    public void selected(String key, boolean notify) {
        RadioButton button = findViewWithTag(key);
        if (button != null) {
            // check() calls the listener before it returns, so the flag is set around that call
            // and then restored, so the user's own taps are reported.
            mNotify = notify;
            check(button.getId());
            mNotify = true;
        }
    }

    /** The key of the selected button, or null when none is selected. */
    public String getSelectedRadioKey() {
        // When no button is checked the id is -1, which findViewById never matches.
        RadioButton button = findViewById(getCheckedRadioButtonId());
        return button == null ? null : (String) button.getTag();
    }
}
