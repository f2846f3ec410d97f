/*
 * Builds the Android views for questionnaire elements, using each element's settings, a ThemePack
 * for styling and database cursors for list items and media. generateElementView switches on the
 * element type and fills a vertical container with a label and the input view. It hands the input
 * view to the element through setElementView and attaches listeners that report changes to
 * element.mValidator, with the element ID kept in the view tag. It can also place the container in
 * a row beside a media-options panel. generateQuestLabel supplies the title label used by every
 * type case, generateRepeatableView builds a section title row with an Add button, and
 * convertElementFormatTypeToInputType turns a format string into a keyboard input type. The three
 * static formatters are shared by every date and time view this class creates.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_ElementManager;
import com.lanlara.b2c.Media.Activity_MediaBrowser;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.DatePicker_Dialog;
import com.lanlara.b2c.Widgets.RadioList.RadioList;
import com.lanlara.b2c.Widgets.Signature.SignatureView;
import com.lanlara.b2c.Widgets.Signature.Signature_Dialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Quest_ViewGenerator {

	//--- CLASSES ---

	public interface Element_Validator {
		/**
		 * Called with the text, "1"/"0", a list key, a yyyyMMdd date, an HH:mm time, or the
		 * element's current value, which may be null.
		 */
		void elementValueChanged(int id, String value);
		/**
		 * Called only with media counts: the row count from getMediaForElement, or 0 when the
		 * media browser reports no items.
		 */
		void elementValueChanged(int id, int value);
	}

	//--- VARIABLES ---

	final static SimpleDateFormat			mDateFormatterDisplay	= new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * The display format is day-month-year joined by dashes, while the stored form is
	 * year-month-day with no separators; both are zero-padded and fixed width, so a value saved
	 * from one view can be parsed back by the other.
	 */
	final static SimpleDateFormat			mDateFormatterSave		= new SimpleDateFormat("yyyyMMdd");
	/**
	 * 24-hour hours and minutes, used only to parse the text of a time view back into hours and
	 * minutes before the picker opens.
	 */
	final static SimpleDateFormat			mTimeFormatterDisplay	= new SimpleDateFormat("HH:mm");

	//--- FUNCTIONS ---

	public static View generateElementView(final Context context, final Quest_ElementManager element, final ThemePack themePack, final Db_Connector dbConnector, final String claimRef, boolean readOnly) {

		// Create Container View
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams elementContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are set on the left, right and bottom only, so the space between stacked
		// elements comes from each element's bottom margin.
		elementContainerParams.setMargins(themePack.mElementMargin, 0, themePack.mElementMargin, themePack.mElementMargin);
		container.setLayoutParams(elementContainerParams);

		// getElementType() must not be null, because toUpperCase is called on it; upper-casing
		// lets "textbox" and "TextBox" reach the same case.
		switch (element.getElementType().toUpperCase()) {
			// Unknown types, including any section markers, leave the container empty, but they
			// still get the media panel and the final validator call below.
			default:
				break;
			case "TEXTBOX": {
				EditText editText = new EditText(context);
				// Read-only views get the very light theme colour and editable views get white;
				// every input case repeats this rule so that locked fields stand out.
				if (readOnly)
					editText.setBackgroundColor(themePack.mThemeColourVLight);
				else
					editText.setBackgroundColor(themePack.mBackgroundWhite);
				editText.setTextColor(themePack.mTextColour);
				editText.setTypeface(themePack.mTypeFace);
				editText.setMinimumWidth(themePack.mMinViewWidth);
				editText.setMaxWidth(themePack.mMaxViewWidth);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				// The literal string "null" is skipped as well as a real null; the skip makes no
				// difference to the result, because convertElementFormatTypeToInputType would
				// return TYPE_CLASS_TEXT for it anyway.
				if ((element.getFormatType() != null) && (!element.getFormatType().equals("null")))
					editText.setInputType(convertElementFormatTypeToInputType(element.getFormatType()));
				else
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setSingleLine(true);
				editText.setEnabled(!readOnly);
				// A saved value wins over the default. An empty saved string is still non-null, so
				// it blocks the default and the box starts empty.
				if (element.getValues() != null)
					editText.setText(element.getValues()); // In case we are setting up for edit
				else if (element.getDefaultValue() != null)
					editText.setText(element.getDefaultValue()); // Otherwise set up default value if set
				editText.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				element.setElementView(editText);
				// The label is added before the input, so it appears above the input in the
				// vertical container.
				container.addView(generateQuestLabel(context, element, themePack));
				container.addView(editText);
				// The listener is attached only after the initial text has been set, so filling in
				// the saved value does not trigger a report; the starting value is reported once
				// at the end of the method instead.
				if ((!readOnly) && (element.mValidator != null)) {
					// The tag must hold an Integer, because the listener casts it back with
					// (Integer) when it reports the value.
					editText.setTag(element.getID());
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// Fires after every edit, including each single keystroke, and always
							// sends the whole current text rather than just the change.
							element.mValidator.elementValueChanged((Integer) editText.getTag(), s.toString());
						}
					});
				}
				break;
			}

			// Built the same way as TEXTBOX, except that the text is allowed to wrap over several
			// lines.
			case "TEXTAREA": {
				EditText editText = new EditText(context);
				if (readOnly)
					editText.setBackgroundColor(themePack.mThemeColourVLight);
				else
					editText.setBackgroundColor(themePack.mBackgroundWhite);
				editText.setTextColor(themePack.mTextColour);
				editText.setTypeface(themePack.mTypeFace);
				editText.setMinimumWidth(themePack.mMinViewWidth);
				editText.setMaxWidth(themePack.mMaxViewWidth);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				// Only a real null is checked here; the string "null" goes to the converter, which
				// maps it to TYPE_CLASS_TEXT, so the result matches the TEXTBOX case.
				if (element.getFormatType() != null)
					editText.setInputType(convertElementFormatTypeToInputType(element.getFormatType()));
				else
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setSingleLine(false);
				editText.setEnabled(!readOnly);
				if (element.getValues() != null)
					editText.setText(element.getValues()); // In case we are setting up for edit
				else if (element.getDefaultValue() != null)
					editText.setText(element.getDefaultValue()); // Otherwise set up default value if set
				editText.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				element.setElementView(editText);
				container.addView(generateQuestLabel(context, element, themePack));
				container.addView(editText);
				if ((!readOnly) && (element.mValidator != null)) {
					editText.setTag(element.getID());
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							element.mValidator.elementValueChanged((Integer) editText.getTag(), s.toString());
						}
					});
				}
				break;
			}

			// Shows a labelled field above a row made of the title text followed by a square
			// toggle box.
			case "CHECKBOX": {
				LinearLayout checkLayout = new LinearLayout(context);
				checkLayout.setOrientation(LinearLayout.HORIZONTAL);
				if (readOnly)
					checkLayout.setBackgroundColor(themePack.mThemeColourVLight);
				else
					checkLayout.setBackgroundColor(themePack.mBackgroundWhite);
				checkLayout.setGravity(Gravity.CENTER_VERTICAL);
				TextView checkBoxLabel = new TextView(context);
				checkBoxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				checkBoxLabel.setPadding(0, 0, themePack.mElementPadding, 0);
				checkBoxLabel.setTypeface(themePack.mTypeFace);
				checkBoxLabel.setTextColor(themePack.mTextColour);
				checkBoxLabel.setMaxWidth(themePack.mMaxViewWidth);
				checkBoxLabel.setText(element.getTitle());
				final CheckBox checkBox = new CheckBox(context);
				element.setElementView(checkBox);
				checkBox.setTypeface(themePack.mTypeFace);
				// The box is a square of mIconSize. The transparent button drawable hides the
				// platform tick mark, so the checked and unchecked look comes only from the
				// checkbox_selector background.
				checkBox.setLayoutParams(new LinearLayout.LayoutParams(themePack.mIconSize, themePack.mIconSize));
				checkBox.setButtonDrawable(new ColorDrawable(0));
				checkBox.setBackground(context.getResources().getDrawable(R.drawable.checkbox_selector));
				checkBox.setEnabled(!readOnly);
				// Only the exact string "1" starts the box checked; "true", "Y" or null all leave
				// it unchecked.
				if ((element.getValues() != null) && (element.getValues().equals("1")))
					checkBox.setChecked(true);
				container.addView(generateQuestLabel(context, element, themePack));
				checkLayout.addView(checkBoxLabel);
				checkLayout.addView(checkBox);
				container.addView(checkLayout);
				// The listener is set after the initial setChecked call, so restoring a saved
				// state does not send a report.
				if ((!readOnly) && (element.mValidator != null)) {
					checkBox.setTag(element.getID());
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The checked state is reported as "1" or "0", which is the same
							// encoding the box reads back when it starts up.
							element.mValidator.elementValueChanged((Integer)checkBox.getTag(), (isChecked ? "1" : "0"));
						}
					});
				}
				// Tapping the title text flips the box, and that in turn fires the checked-change
				// listener above, so a tap on the label is reported the same way as a tap on the
				// box.
				if (!readOnly) {
					checkBoxLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkBox.setChecked(!checkBox.isChecked());
						}
					});
				}
				break;
			}

			case "CHECKBOXLIST": {
				// The validator is handed to the CheckBoxList itself; no per-box listener is
				// attached in this method.
				CheckBoxList checkList = new CheckBoxList(context, element.mValidator);
				checkList.setOrientation(LinearLayout.VERTICAL);
				element.setElementView(checkList);
				// Each row must provide the columns item_name and item_key, because both are read
				// by name further down.
				Cursor cursorCheckList = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), claimRef);
				String[] valuesSplit = null;
				String values = element.getValues();
				if (values != null) {
					// Saved values are comma-separated item keys. For example, "A,C" checks the
					// rows whose item_key is A or C. There is no trimming, so in "A, C" the second
					// part is " C" and matches nothing.
					valuesSplit = values.split(",");
				}
				// An empty cursor adds no rows, but the empty list is still added under its label.
				if (cursorCheckList.moveToFirst()) {
					do {
						LinearLayout checkListCheckLayout = new LinearLayout(context);
						LinearLayout.LayoutParams checkListCheckLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// The top margin is half of the element margin by shifting right one bit,
						// so a margin of 10 gives 5 and a margin of 7 gives 3.
						checkListCheckLayoutParams.setMargins(0, themePack.mElementMargin >> 1, themePack.mElementMargin, themePack.mElementMargin);
						checkListCheckLayoutParams.gravity = Gravity.CENTER_VERTICAL;
						checkListCheckLayout.setLayoutParams(checkListCheckLayoutParams);
						checkListCheckLayout.setOrientation(LinearLayout.HORIZONTAL);
						if (readOnly)
							checkListCheckLayout.setBackgroundColor(themePack.mThemeColourVLight);
						else
							checkListCheckLayout.setBackgroundColor(themePack.mBackgroundWhite);
						checkListCheckLayout.setGravity(Gravity.CENTER_VERTICAL);
						TextView checklistCheckBoxLabel = new TextView(context);
						checklistCheckBoxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
						checklistCheckBoxLabel.setPadding(themePack.mElementPadding, 0, themePack.mElementPadding, 0);
						if (themePack.mTypeFace != null)
							checklistCheckBoxLabel.setTypeface(themePack.mTypeFace);
						checklistCheckBoxLabel.setTextColor(themePack.mTextColour);
						checklistCheckBoxLabel.setText(cursorCheckList.getString(cursorCheckList.getColumnIndex("item_name")));
						final CheckBox checkbox = new CheckBox(context);
						String itemKey = cursorCheckList.getString(cursorCheckList.getColumnIndex("item_key"));
						if (valuesSplit != null) {
							for (String valCheck : valuesSplit) {
								if ((valCheck != null) && (valCheck.equals(itemKey))) {
									checkbox.setChecked(true);
									break;
								}
							}
						}
						checkbox.setLayoutParams(new LinearLayout.LayoutParams(themePack.mIconSize, themePack.mIconSize));
						checkbox.setButtonDrawable(new ColorDrawable(0));
						checkbox.setBackground(context.getResources().getDrawable(R.drawable.checkbox_selector));
						checkbox.setEnabled(!readOnly);
						checkListCheckLayout.addView(checkbox);
						checkListCheckLayout.addView(checklistCheckBoxLabel);
						// Each row is registered together with its item_key, so the list can link
						// a row to its key.
						checkList.addViewWithKey(checkListCheckLayout, itemKey);
					} while (cursorCheckList.moveToNext());
				}
				// The cursor is closed once all rows are built, because nothing after this point
				// reads from it.
				cursorCheckList.close();
				container.addView(generateQuestLabel(context, element, themePack));
				checkList.setTag(element.getID());
				container.addView(checkList);
				break;
			}

			case "RADIOBUTTONLIST": {
				RadioList radGroup = new RadioList(context, element.mValidator);
				// initialize runs before any buttons are added, so the theme is already set when
				// addButton builds them.
				radGroup.initialize(themePack);
				radGroup.setOrientation(LinearLayout.VERTICAL);
				String selectedKey = null;
				if (element.getValues() != null)
					selectedKey = element.getValues();
				Cursor cursorRadList = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), claimRef);
				if (cursorRadList.moveToFirst()) {
					do {
						// Each button gets the row's item_key, its display name and the read-only
						// flag.
						radGroup.addButton(cursorRadList.getString(cursorRadList.getColumnIndex("item_key")), cursorRadList.getString(cursorRadList.getColumnIndex("item_name")), readOnly);
					} while (cursorRadList.moveToNext());
				}
				radGroup.setTag(element.getID());
				cursorRadList.close();
				container.addView(generateQuestLabel(context, element, themePack));
				container.addView(radGroup);
				element.setElementView(radGroup);
				// The saved key is applied only after every button exists, so that it can match
				// one of them.
				if (selectedKey != null)
					radGroup.selected(selectedKey, false);
				break;
			}

			case "DROPDOWNLIST": {
				final Spinner dropDownList = new Spinner(context);
				element.setElementView(dropDownList);
				Cursor cursorList = dbConnector.getQuest_ListGroup_Items(element.getGroupList(), claimRef);
				// A placeholder row ("-", empty key, _id -1) is merged in front of the database
				// rows, so list position 0 always means no choice. The database cursor must use
				// the same column names, because rows are read by name.
				MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "item_name", "item_key"});
				matrixCursor.addRow(new Object[]{-1, "-", ""});
				MergeCursor mergeCursor = new MergeCursor(new Cursor[] { matrixCursor, cursorList });
				DropdownCursorAdaptor adapter = new DropdownCursorAdaptor(context, mergeCursor, themePack);
				// The popup background is a colour with high alpha, so it is nearly opaque and
				// only slightly see-through.
				dropDownList.setPopupBackgroundDrawable(new ColorDrawable(0xEEFFFFFF));
				dropDownList.setGravity(Gravity.LEFT);
				dropDownList.setAdapter(adapter);
				if (readOnly)
					dropDownList.setBackgroundColor(themePack.mThemeColourVLight);
				else
					dropDownList.setBackgroundColor(themePack.mBackgroundWhite);
				dropDownList.setSelection(-1, false);
				dropDownList.setTag(element.getID());
				dropDownList.setEnabled(!readOnly);
				if (!readOnly) {
					// The listener reads the item_key of the selected merged row; choosing the
					// placeholder reports an empty string.
					dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							if (element.mValidator != null) {
								Cursor cc = (Cursor) dropDownList.getSelectedItem();
								String ddKey = cc.getString(cc.getColumnIndex("item_key"));
								element.mValidator.elementValueChanged((Integer) dropDownList.getTag(), ddKey);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
				}
				dropDownList.setPadding(0,0,0 ,0);
				// A null saved value becomes "", which skips the search below and leaves the
				// placeholder selected.
				String dropdownKey = "";
				if (element.getValues() != null)
					dropdownKey = element.getValues();
				container.addView(generateQuestLabel(context, element, themePack));
				LinearLayout listContainer = new LinearLayout(context);
				listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				listContainer.setOrientation(LinearLayout.HORIZONTAL);
				listContainer.addView(dropDownList);
				if (!readOnly) {
					// The "V" indicator appears only on editable lists; tapping it opens the
					// spinner through performClick and plays the theme's button animation.
					final TextView dropdownIndicator = new TextView(context);
					dropdownIndicator.setBackgroundColor(themePack.mThemeColourDark);
					dropdownIndicator.setTextColor(themePack.mTextColourLight);
					dropdownIndicator.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);
					dropdownIndicator.setTypeface(themePack.mTypeFace, Typeface.BOLD);
					dropdownIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
					dropdownIndicator.setGravity(Gravity.CENTER);
					dropdownIndicator.setText("V");
					dropdownIndicator.setSoundEffectsEnabled(false);
					LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					indicatorParams.setMargins(themePack.mElementMargin, 0, 0, 0);
					dropdownIndicator.setLayoutParams(indicatorParams);
					final ThemePack ddThemePack = themePack;
					dropdownIndicator.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dropDownList.performClick();
							// The view is set to the theme's From alpha and scale, then animated
							// toward its To and By values with the theme's duration, delay and
							// interpolator.
							v.setAlpha(ddThemePack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(ddThemePack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(ddThemePack.mAnim_Buttons.mScaleFrom);
							v.animate()
									.scaleX(ddThemePack.mAnim_Buttons.mScaleTo).scaleXBy(ddThemePack.mAnim_Buttons.mScaleAmount)
									.scaleY(ddThemePack.mAnim_Buttons.mScaleTo).scaleYBy(ddThemePack.mAnim_Buttons.mScaleAmount)
									.alpha(ddThemePack.mAnim_Buttons.mAlphaTo).alphaBy(ddThemePack.mAnim_Buttons.mAlphaAmount)
									.setDuration(ddThemePack.mAnim_Buttons.mDuration)
									.setStartDelay(ddThemePack.mAnim_Buttons.mStartOffset)
									.setInterpolator(ddThemePack.mAnim_Buttons.mInterpolator)
									.start();
						}
					});
					listContainer.addView(dropdownIndicator);
				}
				listContainer.setGravity(Gravity.CENTER);
				container.addView(listContainer);
				// Finds the first merged row whose key equals the saved key and selects its
				// position. Positions include the placeholder, so the second database row is at
				// merged position 2. Empty keys are skipped, so the placeholder can never match,
				// and if no row matches the selection stays unchanged.
				if ((dropdownKey != null) && (dropdownKey.length() > 0)) {
					if (mergeCursor.moveToFirst()) {
						do {
							String currentKey = mergeCursor.getString(mergeCursor.getColumnIndex("item_key"));
							if ((currentKey != null) && (currentKey.length() > 0) && (currentKey.equals(dropdownKey))) {
								dropDownList.setSelection(mergeCursor.getPosition());
								break;
							}
						} while (mergeCursor.moveToNext());
					}
				}
				break;
			}

			case "DATE": {
				// vSelectedDateStore is never added to the layout; it holds the yyyyMMdd form, and
				// it is the view handed to the element, so the element sees the stored form rather
				// than the displayed one.
				final TextView vSelectedDate = new TextView(context);
				final TextView vSelectedDateStore = new TextView(context);
				if (readOnly)
					vSelectedDate.setBackgroundColor(themePack.mThemeColourVLight);
				else
					vSelectedDate.setBackgroundColor(themePack.mBackgroundWhite);
				vSelectedDate.setTextColor(themePack.mTextColour);
				vSelectedDate.setTypeface(themePack.mTypeFace);
				vSelectedDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				vSelectedDate.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				vSelectedDate.setMinimumWidth(themePack.mMinViewWidthTiny);
				vSelectedDate.setTag(element.getID());
				vSelectedDateStore.setTag(element.getID());
				LinearLayout imgSetDateLayout = new LinearLayout(context);
				imgSetDateLayout.setOrientation(LinearLayout.VERTICAL);
				imgSetDateLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imgSetDateLayout.setGravity(Gravity.BOTTOM);
				// When a date is picked, the text fades in from half alpha, both views get their
				// formatted text, and the stored form is reported. The time overload of the
				// callback is ignored in this case.
				final DatePicker_Dialog datePicker = new DatePicker_Dialog(context, new DatePicker_Dialog.OnDateSetListener() {
					@Override
					public void onDateSet(Calendar selectedDate) {
						vSelectedDate.setAlpha(0.5f);
						vSelectedDate.animate()
								.setDuration(680)
								.alpha(1.0f).alphaBy(0.5f)
								.setInterpolator(new DecelerateInterpolator())
								.start();
						vSelectedDate.setText(mDateFormatterDisplay.format(selectedDate.getTime()));
						vSelectedDateStore.setText(mDateFormatterSave.format(selectedDate.getTime()));
						if (element.mValidator != null)
							element.mValidator.elementValueChanged((Integer) vSelectedDate.getTag(), vSelectedDateStore.getText().toString());
					}
					@Override
					public void onDateSet(TimePicker selectedTime) {

					}
				}, themePack, DatePicker_Dialog.PICKER_TYPE.PICK_DATE);
				// In read-only mode no icon or click listener is added, so the picker can never
				// open and imgSetDateLayout stays empty.
				if (!readOnly) {
					ImageView imgSetDate = new ImageView(context);
					imgSetDate.setImageResource(R.drawable.calendar_white);
					imgSetDate.setBackgroundColor(themePack.mThemeColourDark);
					LinearLayout.LayoutParams imSetDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					imSetDateParams.setMargins(themePack.mElementMargin, 0, 0, 0);
					imgSetDate.setLayoutParams(imSetDateParams);
					imgSetDate.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);
					imgSetDate.setAdjustViewBounds(true);
					imgSetDateLayout.addView(imgSetDate);
					final ThemePack storedInfoPack = themePack;
					// Tapping the date text opens the picker without syncing it first, so the
					// picker shows the calendar state it was last given.
					vSelectedDate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							datePicker.show();
						}
					});
					imgSetDate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setAlpha(storedInfoPack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(storedInfoPack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(storedInfoPack.mAnim_Buttons.mScaleFrom);
							v.animate()
									.scaleX(storedInfoPack.mAnim_Buttons.mScaleTo).scaleXBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
									.scaleY(storedInfoPack.mAnim_Buttons.mScaleTo).scaleYBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
									.alpha(storedInfoPack.mAnim_Buttons.mAlphaTo).alphaBy(storedInfoPack.mAnim_Buttons.mAlphaAmount)
									.setDuration(storedInfoPack.mAnim_Buttons.mDuration)
									.setStartDelay(storedInfoPack.mAnim_Buttons.mStartOffset)
									.setInterpolator(storedInfoPack.mAnim_Buttons.mInterpolator)
									.start();
							// The icon path syncs the picker from the shown text before it opens.
							// If parsing fails, the picker keeps its previous date; if the text is
							// empty, it starts at the current date.
							Date date = null;
							if (vSelectedDate.length() > 0) {
								try {
									date = mDateFormatterDisplay.parse(vSelectedDate.getText().toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								if (date != null) {
									Calendar cal = Calendar.getInstance();
									cal.setTime(date);
									datePicker.updateCalendar(cal);
								}
							} else {
								Calendar cal = Calendar.getInstance();
								datePicker.updateCalendar(cal);
							}
							datePicker.show();
						}
					});
				}
				// cal is assigned only after a successful parse, so bad or empty stored values
				// leave both fields blank and the picker untouched.
				Date date = null;
				Calendar cal = null;
				if (element.getValues() != null) {
					try {
						date = mDateFormatterSave.parse(element.getValues());
						cal = Calendar.getInstance();
						cal.setTime(date);
						System.out.println(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// The initial fill sends no validator call here; the stored value is reported once
				// by the final call at the end of the method.
				if ((date != null) && (cal != null)) {
					datePicker.updateCalendar(cal);
					vSelectedDate.setText(mDateFormatterDisplay.format(cal.getTime()));
					vSelectedDateStore.setText(mDateFormatterSave.format(cal.getTime()));
				}
				element.setElementView(vSelectedDateStore);
				LinearLayout newContainer = new LinearLayout(context);
				LinearLayout.LayoutParams newContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				newContainer.setLayoutParams(newContainerParams);
				newContainer.setOrientation(LinearLayout.HORIZONTAL);
				newContainer.addView(vSelectedDate);
				newContainer.addView(imgSetDateLayout);
				container.addView(generateQuestLabel(context, element, themePack));
				container.addView(newContainer);
				break;
			}

			case "TIME": {
				// Unlike DATE, one TextView both shows and stores the time, so the saved value is
				// exactly the HH:mm text.
				final TextView vTime = new TextView(context);
				if (readOnly)
					vTime.setBackgroundColor(themePack.mThemeColourVLight);
				else
					vTime.setBackgroundColor(themePack.mBackgroundWhite);
				vTime.setTextColor(themePack.mTextColour);
				vTime.setTypeface(themePack.mTypeFace);
				vTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
				vTime.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
				vTime.setMinimumWidth(themePack.mMinViewWidthTiny);
				vTime.setTag(element.getID());
				LinearLayout imgSetTimeLayout = new LinearLayout(context);
				imgSetTimeLayout.setOrientation(LinearLayout.VERTICAL);
				imgSetTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imgSetTimeLayout.setGravity(Gravity.BOTTOM);
				final DatePicker_Dialog timePicker = new DatePicker_Dialog(context, new DatePicker_Dialog.OnDateSetListener() {
					@Override
					public void onDateSet(Calendar selectedDate) {

					}
					@Override
					public void onDateSet(TimePicker selectedTime) {
						vTime.setAlpha(0.5f);
						vTime.animate()
								.setDuration(680)
								.alpha(1.0f).alphaBy(0.5f)
								.setInterpolator(new DecelerateInterpolator())
								.start();
						String stringTime = "";
						// Hours and minutes are zero-padded by hand: hour 7 and minute 5 give
						// "07:05", and hour 14 and minute 30 give "14:30".
						stringTime += (selectedTime.getCurrentHour() < 10 ? "0" + selectedTime.getCurrentHour() : selectedTime.getCurrentHour());
						stringTime += ":";
						stringTime += (selectedTime.getCurrentMinute() < 10 ? "0" + selectedTime.getCurrentMinute() : selectedTime.getCurrentMinute());
						vTime.setText(stringTime);
						if (element.mValidator != null)
							element.mValidator.elementValueChanged((Integer) vTime.getTag(), stringTime);
					}
				}, themePack, DatePicker_Dialog.PICKER_TYPE.PICK_TIME);
				if (!readOnly) {
					ImageView imgSetTime = new ImageView(context);
					imgSetTime.setImageResource(R.drawable.calendar_white);
					imgSetTime.setBackgroundColor(themePack.mThemeColourDark);
					LinearLayout.LayoutParams imSetDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					imSetDateParams.setMargins(themePack.mElementMargin, 0, 0, 0);
					imgSetTime.setLayoutParams(imSetDateParams);
					imgSetTime.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);
					imgSetTime.setAdjustViewBounds(true);
					imgSetTimeLayout.addView(imgSetTime);
					final ThemePack storedInfoPack = themePack;
					vTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							timePicker.show();
						}
					});
					imgSetTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setAlpha(storedInfoPack.mAnim_Buttons.mAlphaFrom);
							v.setScaleX(storedInfoPack.mAnim_Buttons.mScaleFrom);
							v.setScaleY(storedInfoPack.mAnim_Buttons.mScaleFrom);
							v.animate()
									.scaleX(storedInfoPack.mAnim_Buttons.mScaleTo).scaleXBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
									.scaleY(storedInfoPack.mAnim_Buttons.mScaleTo).scaleYBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
									.alpha(storedInfoPack.mAnim_Buttons.mAlphaTo).alphaBy(storedInfoPack.mAnim_Buttons.mAlphaAmount)
									.setDuration(storedInfoPack.mAnim_Buttons.mDuration)
									.setStartDelay(storedInfoPack.mAnim_Buttons.mStartOffset)
									.setInterpolator(storedInfoPack.mAnim_Buttons.mInterpolator)
									.start();
							Date time = null;
							// The shown text is parsed back into hours and minutes, so "09:45"
							// calls updateTime(9, 45). A parse failure leaves the picker as it
							// was, and empty text syncs it to the current time.
							if (vTime.length() > 0) {
								try {
									time = mTimeFormatterDisplay.parse(vTime.getText().toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								if (time != null) {
									timePicker.updateTime(time.getHours(), time.getMinutes());
								}
							} else {
								Calendar cal = Calendar.getInstance();
								timePicker.updateCalendar(cal);
							}
							timePicker.show();
						}
					});
				}
				// The saved value is shown exactly as stored, with no parsing or reformatting.
				if (element.getValues() != null)
					vTime.setText(element.getValues());
				element.setElementView(vTime);
				LinearLayout newTimeContainer = new LinearLayout(context);
				LinearLayout.LayoutParams newTimeContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				newTimeContainer.setLayoutParams(newTimeContainerParams);
				newTimeContainer.setOrientation(LinearLayout.HORIZONTAL);
				newTimeContainer.addView(vTime);
				newTimeContainer.addView(imgSetTimeLayout);
				container.addView(generateQuestLabel(context, element, themePack));
				container.addView(newTimeContainer);
				break;
			}

			case "MEDIA": {
				container.addView(generateQuestLabel(context, element, themePack));
				// A count is reported only when at least one media row exists. With zero rows this
				// case makes no integer call, and only the later value report runs.
				Cursor cursorMedia = dbConnector.getMediaForElement(element.getID());
				if (cursorMedia.moveToFirst()) {
					if (element.mValidator != null)
						element.mValidator.elementValueChanged(element.getID(), cursorMedia.getCount());
				}
				cursorMedia.close();
				break;
			}

			case "SIGNATURE": {
				container.addView(generateQuestLabel(context, element, themePack));
				final SignatureView signatureView = new SignatureView(context, themePack);
				signatureView.setTag(element.getID());
				signatureView.setEnabled(!readOnly);
				element.setElementView(signatureView);
				Cursor signatureCursor = dbConnector.getMediaForElement(element.getID());
				// If a media row already exists for the element, its media_filename is passed to
				// complete, so the earlier signature is shown again.
				if (signatureCursor.moveToFirst())
					signatureView.complete(signatureCursor.getString(signatureCursor.getColumnIndex("media_filename")));
				signatureCursor.close();
				signatureView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog gets the element ID both directly and from the view tag. When
						// it finishes, the view becomes transparent, loads the new file, and fades
						// back in over 1000 ms after a 500 ms delay.
						new Signature_Dialog(context, themePack, element.getID(), (Integer) v.getTag(), dbConnector, new Signature_Dialog.Signature_Callback() {
							@Override
							public void signatureComplete(String fileLocation) {
								signatureView.setAlpha(0f);
								signatureView.complete(fileLocation);
								signatureView.animate()
										.setDuration(1000)
										.setStartDelay(500)
										.alpha(1.0f).alphaBy(1.0f)
										.setInterpolator(new DecelerateInterpolator())
										.start();

							}

							@Override
							public void signatureCleared() {

							}
						}).show();
					}
				});
				container.addView(signatureView);
				break;
			}
		}

		// Media
		final String mediaOptions = element.getMediaOptions();
		// Only "video", "image" or "all", in any letter case, add the media panel; any other value
		// is ignored and the plain container is returned.
		if ((mediaOptions != null) && (mediaOptions.length() > 0)) {
			String options = mediaOptions.toLowerCase();
			if ((options.equals("video")) || (options.equals("image")) || (options.equals("all"))) {
				// A horizontal row with the element container on the left and the media panel on
				// the right; this row is returned in place of the container.
				LinearLayout layout = new LinearLayout(context);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.BOTTOM);

				// MEDIA
				LinearLayout mediaLayout = new LinearLayout(context);
				mediaLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mediaLayout.setLayoutParams(mediaLayoutParams);
				mediaLayout.setGravity(Gravity.CENTER|Gravity.BOTTOM);
				mediaLayout.setPadding(0, 0, 0, themePack.mElementMargin);
				ImageView imgMediaOptions = new ImageView(context);
				imgMediaOptions.setImageResource(R.drawable.icon_mediaoptions);
				// The icon is 92 pixels scaled by the theme, so a scale of 1.5 gives a 138-pixel
				// square.
				imgMediaOptions.setLayoutParams(new ViewGroup.LayoutParams((int) (92 * themePack.mScale),(int) (92 * themePack.mScale)));
				mediaLayout.addView(imgMediaOptions);
				imgMediaOptions.setTag(element.getID());
				final ThemePack storedInfoPack = themePack;
				final TextView mediaLabel = new TextView(context);
				mediaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
				mediaLabel.setTypeface(themePack.mTypeFace);
				mediaLabel.setTextColor(themePack.mTextColour);
				mediaLabel.setGravity(Gravity.CENTER);
				imgMediaOptions.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setAlpha(storedInfoPack.mAnim_Buttons.mAlphaFrom);
						v.setScaleX(storedInfoPack.mAnim_Buttons.mScaleFrom);
						v.setScaleY(storedInfoPack.mAnim_Buttons.mScaleFrom);
						v.animate()
								.scaleX(storedInfoPack.mAnim_Buttons.mScaleTo).scaleXBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
								.scaleY(storedInfoPack.mAnim_Buttons.mScaleTo).scaleYBy(storedInfoPack.mAnim_Buttons.mScaleAmount)
								.alpha(storedInfoPack.mAnim_Buttons.mAlphaTo).alphaBy(storedInfoPack.mAnim_Buttons.mAlphaAmount)
								.setDuration(storedInfoPack.mAnim_Buttons.mDuration)
								.setStartDelay(storedInfoPack.mAnim_Buttons.mStartOffset)
								.setInterpolator(storedInfoPack.mAnim_Buttons.mInterpolator)
								.start();
						// The browser gets the element ID from the tag, the claimRef and the
						// read-only flag; its callback refreshes the count label and reports the
						// count.
						Activity_MediaBrowser.launch(v.getContext(), (Integer) v.getTag(), claimRef, storedInfoPack, new Activity_MediaBrowser.MediaBrowser_CallBack() {
							@Override
							public void mediaCountChanged(int newCount) {
								// The connector is opened and closed around this callback's
								// queries. When the count is above zero, the value reported is the
								// cursor's row count, not newCount.
								dbConnector.open();
								// The label wording depends on the count: 1 gives "1 Media Item",
								// 3 gives "3 Media Items", and 0 gives "No Media" and reports 0
								// directly.
								if (newCount > 0) {
									if (newCount == 1) {
										mediaLabel.setText("1 Media Item");
										Cursor cursorMedia = dbConnector.getMediaForElement(element.getID());
										if (cursorMedia.moveToFirst()) {
											if (element.mValidator != null)
												element.mValidator.elementValueChanged(element.getID(), cursorMedia.getCount());
										}
									} else {
										mediaLabel.setText(newCount + " Media Items");
										Cursor cursorMedia = dbConnector.getMediaForElement(element.getID());
										if (cursorMedia.moveToFirst()) {
											if (element.mValidator != null)
												element.mValidator.elementValueChanged(element.getID(), cursorMedia.getCount());
										}
									}
								} else {
									mediaLabel.setText("No Media");
									if (element.mValidator != null)
										element.mValidator.elementValueChanged(element.getID(), 0);
								}
								dbConnector.close();
							}
						}, readOnly);
					}
				});
				// The connector is opened before the first count query, so the label shows the
				// stored media count as soon as it is built.
				dbConnector.open();
				Cursor cursorMedia = dbConnector.getMediaForElement(element.getID());
				if (cursorMedia.moveToFirst()) {
					if (cursorMedia.getCount() == 1)
						mediaLabel.setText("1 Media Item");
					else
						mediaLabel.setText(cursorMedia.getCount() + " Media Items");
				} else
					mediaLabel.setText("No Media");
				mediaLayout.addView(mediaLabel);
				cursorMedia.close();
				layout.addView(container);
				layout.addView(mediaLayout);
				// Because this branch returns early, this call replaces the final report below; it
				// does not check the type against "SubSection".
				if ((!readOnly) && (element.mValidator != null))
					element.mValidator.elementValueChanged(element.getID(), element.getValues());
				return layout;
			}
		}

		// The starting value, which may be null, is reported once for editable elements.
		// "SubSection" is compared with the exact case of the raw type, unlike the upper-cased
		// switch above.
		if ((!readOnly) && (element.mValidator != null) && (!element.getElementType().equals("SubSection")))
			element.mValidator.elementValueChanged(element.getID(), element.getValues());

		return container;
	}

	/**
	 * Returns either a bare fixed-width title TextView or, for required elements, a row that holds
	 * the title and a "*required" marker.
	 */
	public static View generateQuestLabel(Context context, Quest_ElementManager element, ThemePack themePack) {
		LinearLayout.LayoutParams lparamsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView textLabel = new TextView(context);
		textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
		textLabel.setTextColor(themePack.mTextColour);
		textLabel.setLayoutParams(lparamsLabel);
		textLabel.setText(element.getTitle());
		// Setting the minimum and maximum width to the same value fixes the label width, so labels
		// line up; required labels are narrowed to mMinViewWidthSmall to leave room for the
		// marker.
		textLabel.setMinimumWidth(themePack.mMinViewWidth);
		textLabel.setMaxWidth(themePack.mMinViewWidth);
		textLabel.setTypeface(themePack.mTypeFace);
		textLabel.setPadding(0, themePack.mElementPaddingSmall, themePack.mElementPadding, themePack.mElementPaddingSmall);

		// If required is set then add required label
		if ((element.getIsRequired() != null) && (element.getIsRequired().equals("true"))) {
			textLabel.setMinimumWidth(themePack.mMinViewWidthSmall);
			textLabel.setMaxWidth(themePack.mMinViewWidthSmall);
			LinearLayout layout = new LinearLayout(context);
			LinearLayout.LayoutParams requiredLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams requiredTextParams;
			TextView textRequired = new TextView(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			textRequired.setText("*required ");
			// The marker text is 80 percent of the small font size, and it is pushed down by half
			// the element margin.
			textRequired.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall * .8f);
			textRequired.setTextColor(themePack.mTextColourLight);
			textRequired.setBackgroundColor(0xAAFF3B00);
			textRequired.setGravity(Gravity.TOP);
			requiredTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			requiredTextParams.setMargins(0, themePack.mElementMargin >> 1, 0, 0);
			textRequired.setLayoutParams(requiredTextParams);
			textRequired.setTypeface(themePack.mTypeFace, Typeface.ITALIC);
			// The marker is shown only when the status is 1, and otherwise made fully transparent.
			// A transparent view still takes up space, so changing its alpha later does not shift
			// the layout.
			if (element.getStatus() != 1)
				textRequired.setAlpha(0);
			else
				textRequired.setAlpha(1);
			// The marker view is handed to the element so that code outside this method can reach
			// it.
			element.setElementValidateLabelView(textRequired);
			layout.setLayoutParams(requiredLayoutParams);
			layout.addView(textLabel);
			layout.addView(textRequired);
			return (layout);
		}
		return (textLabel);
	}

	/**
	 * Builds a full-width row with a section title on the left and an "Add" text button on the
	 * right.
	 */
	public static View generateRepeatableView(Context context, String sectionTitle, ThemePack themePack) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.setMargins(0, 0, 0, themePack.mElementMargin);
		containerParams.gravity = Gravity.TOP;
		container.setLayoutParams(containerParams);
		container.setPadding(themePack.mElementMargin, 0, themePack.mElementMargin, 0);

		TextView txtRepeatableSectionTitle = new TextView(context);
		txtRepeatableSectionTitle.setBackgroundColor(themePack.mThemeColourLight);
		txtRepeatableSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
		txtRepeatableSectionTitle.setTypeface(themePack.mTypeFace);
		txtRepeatableSectionTitle.setTextColor(themePack.mTextColour);
		txtRepeatableSectionTitle.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
		txtRepeatableSectionTitle.setText(sectionTitle);
		// The width of 0 with weight 5 makes the title, the only weighted child, take all the
		// width left over after the Add button.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5f);
		txtRepeatableSectionTitle.setLayoutParams(textParams);
		TextView txtAdd = new TextView(context);
		txtAdd.setPadding(themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding, themePack.mElementPadding);
		txtAdd.setBackgroundColor(themePack.mThemeColourDark);
		txtAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
		txtAdd.setText("Add");
		txtAdd.setGravity(Gravity.CENTER);
		txtAdd.setTypeface(themePack.mTypeFace);
		txtAdd.setTextColor(themePack.mTextColourLight);
		// The Add button uses MATCH_PARENT height, so it stretches to the height of the title,
		// which may wrap over several lines.
		LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		txtAdd.setLayoutParams(addParams);

		container.addView(txtRepeatableSectionTitle);
		container.addView(txtAdd);

		return(container);
	}

	/**
	 * The switch is on the raw string, so matching is case-sensitive and "Number" falls to
	 * TYPE_CLASS_TEXT; a null argument would throw, which is why both callers check for null
	 * first.
	 */
	public static int convertElementFormatTypeToInputType(String stringFormatType) {
		int inputType = InputType.TYPE_CLASS_TEXT;
		switch (stringFormatType) {
			default:
				break;
			case "number":
				// "number" maps to the phone input class, which gives a dial-pad style keyboard.
				inputType = InputType.TYPE_CLASS_PHONE;
				break;
			case "decimal":
				// "decimal" combines the number class with the decimal flag, so a decimal point is
				// allowed.
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case "email":
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
				break;
			case "uri":
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
		}
		return(inputType);
	}
}
