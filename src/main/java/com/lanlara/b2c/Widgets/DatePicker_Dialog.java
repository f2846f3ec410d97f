/*
 * Wraps an AlertDialog around one picker chosen by the type, either a DatePicker or a 24-hour
 * TimePicker. Exactly one of the two picker fields is set, and every method branches on which one
 * is non-null. OK reports the picked value to the listener, while Cancel only closes.
 * updateCalendar and updateTime preset the picker.
 */
package com.lanlara.b2c.Widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.lanlara.b2c.Theme.ThemePack;

import java.util.Calendar;

/**
 * A dialog that picks a date or a time. On OK it hands the listener the date picked (as a Calendar
 * at the start of that day) or the TimePicker holding the hour and minute picked.
 */
public class DatePicker_Dialog {

    public enum PICKER_TYPE { PICK_DATE, PICK_TIME }

    public interface OnDateSetListener {
        void onDateSet(Calendar selectedDate);
        void onDateSet(TimePicker selectedTime);
    }

    private final AlertDialog mDialog;
    /**
     * Only one of this field and mTimePicker is created, per the type. The other stays null, and
     * the OK handler and both update methods use that null check to tell the mode.
     */
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public DatePicker_Dialog(Context context, final OnDateSetListener listener, ThemePack themePack, PICKER_TYPE type) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(themePack.mBackgroundWhite);
        if (type == PICKER_TYPE.PICK_DATE) {
            mDatePicker = new DatePicker(context);
            frame.addView(mDatePicker);
        } else {
            mTimePicker = new TimePicker(context);
            // Shows hours 0 to 23 with no AM/PM choice.
            mTimePicker.setIs24HourView(true);
            frame.addView(mTimePicker);
        }
        mDialog = new AlertDialog.Builder(context)
                .setView(frame)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDatePicker != null) {
                            Calendar selected = Calendar.getInstance();
                            // clear() zeroes every field, including hour, minute, second and
                            // millisecond, so the Calendar stands at midnight of the picked day
                            // rather than at the current time of day.
                            selected.clear();
                            // DatePicker's month is zero-based like Calendar's, so it passes
                            // through unchanged; for example, March is 2 in both.
                            selected.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                            listener.onDateSet(selected);
                        } else {
                            // The picker itself is passed, and the listener reads the hour and
                            // minute from it.
                            listener.onDateSet(mTimePicker);
                        }
                    }
                })
                .create();
    }

    public void show() {
        mDialog.show();
    }

    /** Sets the picker to the calendar's date, or in time mode to its hour and minute. */
    public void updateCalendar(Calendar calendar) {
        if (mDatePicker != null) {
            mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // In time mode only the calendar's hour of day (0-23) and minute are used; its date is
            // ignored.
            updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
    }

    public void updateTime(int hour, int minute) {
        // Does nothing in date mode, because no TimePicker exists then.
        if (mTimePicker != null) {
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }
    }
}
