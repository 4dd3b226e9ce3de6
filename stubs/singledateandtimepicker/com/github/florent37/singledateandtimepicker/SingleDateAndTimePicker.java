// Stand-in for the SingleDateAndTimePicker library's picker view: a date picker (spinners) above a
// time picker; getDate() gives the chosen moment with minutes rounded to the minute step.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePicker extends LinearLayout {

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private int stepMinutes = 1;
    private boolean displayMinutes = true;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        datePicker.setCalendarViewShown(false);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        addView(datePicker, lp);
        addView(timePicker, new LayoutParams(lp));
        setDate(new Date());
    }

    /** Minutes are rounded to multiples of this step (1 to 60). */
    public void setStepMinutes(int step) {
        stepMinutes = Math.max(1, Math.min(60, step));
    }

    /** Without minutes the picked time is on the full hour. */
    public void setDisplayMinutes(boolean display) {
        displayMinutes = display;
    }

    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
    }

    /** The chosen date and time (seconds 0), minutes rounded to the nearest step. */
    public Date getDate() {
        int minute = displayMinutes ? Math.round(timePicker.getMinute() / (float) stepMinutes) * stepMinutes : 0;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), 0, 0);
        c.add(Calendar.MINUTE, minute); // 60 rolls over into the next hour
        return c.getTime();
    }
}
